/*
 * Saves a value sent by the page, chosen by the request's key. user stores each field in
 * UserInfoStore, shops saves or updates shop rows through ShopDao, and any other key stores the
 * value string in shared preferences under that key. Only the shops path replies, with msg set to
 * success or fail. A user save whose userId differs from the stored one re-registers push, and a
 * user save with a non-null value then starts the location service.
 */
package cn.com.lorlatra.tasks;

import android.text.TextUtils;

import cn.com.pgy.bases.BaseActivity;
import cn.com.lorlatra.api.DeviceInitManager;
import cn.com.lorlatra.db.dbmodel.ShopDbModel;
import cn.com.lorlatra.dao.ShopDao;
import cn.com.lorlatra.helper.LocationServiceManager;
import cn.com.lorlatra.helper.SpUtil;
import cn.com.lorlatra.jsinterface.Message;
import cn.com.lorlatra.store.UserInfoStore;
import cn.com.lorlatra.support.UserInfoHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Set;

import timber.log.Timber;

public class StoreDataTask extends BaseTask {


    private UserInfoStore userInfoStore;

    public StoreDataTask(BaseActivity activity, Message message) {
        super(activity, message);
    }

    private void saveShops(JSONObject shopsJsonObject) {
        try {
            ShopDao shopDao = ShopDao.getInstance();
            JSONArray shopsJsonArray = shopsJsonObject.getJSONArray("value");
            // An empty array counts as success and replies without touching the database. A
            // missing value array makes size() throw, which is caught and answered with fail.
            if (shopsJsonArray.size() < 1) {
                callbackJson.put("msg", "success");
                respond(callbackJson.toString());
                return;
            }

            // The array is serialized back to text and parsed into ShopDbModel objects, letting
            // fastjson map the fields by name.
            List<ShopDbModel> shops = JSON.parseArray(shopsJsonArray.toString(), ShopDbModel.class);
            Timber.d("店铺数据/塞入: %s", shops.size());
            shopDao.saveOrUpdateAll(shops);
            callbackJson.put("msg", "success");
            respond(callbackJson.toString());
        } catch (Exception e) {
            // 出错也要反馈
            callbackJson.put("msg", "fail");
            respond(callbackJson.toString());

            reportException(activity, shopsJsonObject, e);
        }
    }

    /**
     * Returns true when newUserId equals the stored userId. Otherwise it stores newUserId and
     * returns false, so a second call with the same id returns true. TextUtils.equals treats two
     * nulls as equal.
     */
    private boolean checkSameUser(String newUserId) {
        String oldUserId = SpUtil.getStringOrEmpty(activity, "userId");
        if (TextUtils.equals(newUserId, oldUserId)) {
            return true;
        } else {
            SpUtil.putString(activity, "userId", newUserId);
            return false;
        }
    }

    private void saveValue(String key) {
        try {
            // Whatever type the page sent under value is stored in its string form.
            String value = request.getString("value");
            Timber.d("key: %s,value: %s", key, value);
            SpUtil.putString(activity, key, value);
        } catch (Exception e) {
            reportException(activity, request, e);
        }
    }

    private void saveUser() {
        try {
            userInfoStore = UserInfoStore.getInstance();

            JSONObject userInfo = request.getJSONObject("value");
            if (userInfo == null) {
                return;
            }
            Timber.d("userInfo: %s", userInfo.toString());

            String oldToken = UserInfoHelper.getToken();
            // 遍历数据
            boolean keepLoggedIn = true;
            Set<String> keySet = userInfo.keySet();
            for (String key : keySet) {
                String fieldVal = userInfo.getString(key);
                // Every field is stored as a string, nested objects included, and this happens
                // before the userId check runs.
                userInfoStore.put(key, fieldVal);
                if (key.equals("userId")) {
                    keepLoggedIn = checkSameUser(fieldVal);
                }
                Timber.d("%s: %s", key, userInfo.getString(key));
            }

            if (keepLoggedIn) {
                // 1. 用户没有改变
            } else {
                // 2. 用户改变
                Timber.d("新用户需要绑定");

                // 重新绑定
                DeviceInitManager.Instance.getInstance().registerPush();
            }

            Timber.d("previousToken: %s", oldToken);

            // 启动定位服务
            LocationServiceManager.startLocationService(activity);
        } catch (Exception e) {
            reportException(activity, request, e);
        }
    }

    @Override
    public void run() {
        try {
            String key = request.getString("key");
            // A missing key makes the switch throw NullPointerException, which the catch below
            // reports.
            switch (key) {
                case "user":
                    saveUser();
                    break;
                case "shops":
                    saveShops(request);
                    break;
                default:
                    saveValue(key);
                    break;
            }
        } catch (Exception e) {
            reportException(activity, request, e);
        }
    }

}
