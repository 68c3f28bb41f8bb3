/*
 * Answers the web page's request for a stored value chosen by the request key. The key user
 * returns the UserInfoStore map as a JSON object of strings, and shops returns every ShopDao row
 * as a JSON array; both are built on a new thread and sent from the main thread. Any other key is
 * looked up with SpUtil and sent at once. Missing data or an exception yields a JSON map whose
 * value entry is null.
 */
package cn.com.lorlatra.tasks;

import cn.com.pgy.bases.BaseActivity;
import cn.com.lorlatra.db.dbmodel.ShopDbModel;
import cn.com.lorlatra.dao.ShopDao;
import cn.com.lorlatra.helper.SpUtil;
import cn.com.lorlatra.jsinterface.Message;
import cn.com.lorlatra.store.UserInfoStore;
import cn.com.lorlatra.support.JsonUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * @类说明：本地存储-值获取
 */
public class StorageValueTask extends BaseTask {
    public StorageValueTask(BaseActivity activity, Message message) {
        super(activity, message);
    }

    private void getValue(String key) throws Exception {
        Timber.d("getValue/获取 key：%s", key);
        // Example: key token stored as abc makes callbackJson carry value {"token":"abc"}.
        String value = SpUtil.getStringOrEmpty(activity, key);
        Timber.d("getValue/获取 value：%s", value);

        JSONObject object = new JSONObject();
        object.put(key, value);
        callbackJson.put("value", object);
        Timber.d("getValue/获取：%s", callbackJson.toString());
        respond(callbackJson.toString());
    }

    private void queryShops() throws Exception {
        // The emitter signals only onNext or onError, never onComplete, and the subscriber
        // responds on either.
        Flowable.create((FlowableEmitter<String> emitter) -> {
            List<ShopDbModel> dbModels = ShopDao.getInstance().findAll();
            JSONArray array = new JSONArray();
            if (dbModels != null && dbModels.size() > 0) {
                Timber.d("店铺数据/获取：%s", dbModels.size());
                // The rows are added as objects, and fastjson serializes them when
                // callbackJson.toString runs.
                array.addAll(dbModels);
                callbackJson.put("value", array);
                emitter.onNext(callbackJson.toString());
            } else {
                // No rows is signalled as an error, which sends the empty result.
                emitter.onError(new Throwable("没有店铺信息"));
            }
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::respond, throwable -> sendEmptyResult());
    }

    private void queryUser() throws Exception {
        Flowable.create((FlowableEmitter<String> emitter) -> {
            UserInfoStore store = UserInfoStore.getInstance();
            JSONObject object = new JSONObject();
            // Raw iterator; keys and values go through String.valueOf, so a null value is stored
            // as the string "null".
            Iterator iterator = store.getUserMap().entrySet().iterator();
            if (iterator.hasNext()) {
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    object.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                }
                callbackJson.put("value", object);
                Timber.d("GETKEY/用户信息: %s", callbackJson.toString());
                emitter.onNext(callbackJson.toString());
            } else {
                // An empty map is treated as missing data and produces the empty result.
                emitter.onError(new Throwable("没有用户信息"));
            }
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::respond, throwable -> sendEmptyResult());
    }

    /**
     * Sends a map whose only entry is value mapped to null, serialized by JsonUtils.
     */
    private void sendEmptyResult() {
        Map<String, String> result = new HashMap<>();
        result.put("value", null);
        String resultJson = JsonUtils.toJson(result);
        Timber.d("get: %s", resultJson);
        respond(resultJson);
    }

    @Override
    public void run() {
        try {
            String key = request.getString("key");
            // A null key makes the switch throw NullPointerException, which the catch below
            // handles.
            switch (key) {
                case "user":
                    queryUser();
                    break;
                case "shops":
                    queryShops();
                    break;
                default:
                    getValue(key);
                    break;
            }
        } catch (Exception e) {
            // The caller still gets an answer before the exception is reported.
            sendEmptyResult();
            reportException(activity, request, e);
        }
    }
}
