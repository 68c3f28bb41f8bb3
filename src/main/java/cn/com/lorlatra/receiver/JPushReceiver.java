/*
 * Handles push broadcasts: it turns the push extra into JSON, then forwards that payload live or
 * stores it, records the registration ID, and routes taps on notifications. A payload is posted on
 * the RxBus only when this app's task is on top and the shared preference IS_XWALK_READY is true;
 * otherwise it is saved through NotificationDao for later. An opened notification goes to the bus
 * as a path while the app is in front, or starts MainActivity with that path and the raw JSON when
 * it is not.
 */
package cn.com.lorlatra.receiver;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.List;
import java.util.Set;

import cn.com.pgy.bases.BaseReceiver;
import cn.com.lorlatra.api.DeviceInitManager;
import cn.com.lorlatra.bean.JsonBean;
import cn.com.lorlatra.bean.NameBean;
import cn.com.lorlatra.bus.RxBus;
import cn.com.lorlatra.dao.NotificationDao;
import cn.com.lorlatra.db.dbmodel.NotificationDbModel;
import cn.com.lorlatra.helper.SpUtil;
import cn.com.lorlatra.model.JPushLaunchModel;
import cn.com.lorlatra.store.UserInfoStore;
import cn.com.lorlatra.ui.activity.main.MainActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.AppUtils;

import timber.log.Timber;

public class JPushReceiver extends BaseReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        String action = intent.getAction();

        // Broadcasts without extras are dropped before any action check, so even a registration
        // broadcast needs a bundle to be handled.
        if (bundle == null) {
            return;
        }

        JSONObject json = parseExtras(bundle);

        // An absent or empty extra, or one that parses to an empty object, skips both forwarding
        // and storing.
        if (json != null && (json.keySet()).size() > 0) {

            if (isAppInForeground(context)) {
                boolean isXwalkReady = SpUtil.getBooleanWithDefault(context, "IS_XWALK_READY", false);
                if (isXwalkReady) {
                    Timber.d("setNotificationJson: %s", json);
                    RxBus.getInstance().post(new JsonBean().setJson(json));
                } else {
                    Timber.d("saveNotification: %s", json);
                    saveNotification(json);
                }
            } else {
                Timber.d("saveNotification: %s", json);
                saveNotification(json);
            }
        }

        // The action checks run after the payload step, so a single broadcast can be stored or
        // posted and then also handled as a registration or an open.
        if ("cn.jpush.android.intent.REGISTRATION".equals(action)) {
            String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
            UserInfoStore.getInstance().put("regId", regId);

            DeviceInitManager.Instance.getInstance().registerPush();
            Timber.d(regId);
        }

        if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(action)) {
            handleNotificationOpened(context, json);
        }
    }

    private void saveNotification(JSONObject json) {
        // Turning the JSON back into text and parsing it into NotificationDbModel maps payload
        // keys onto the model's fields by name.
        NotificationDbModel dbModel = JSON.parseObject(json.toString(), NotificationDbModel.class);
        Timber.d(json.toString());
        NotificationDao.getInstance().save(dbModel);
    }

    /**
     * @return true if the app is in foreground, false otherwise
     */
    private boolean isAppInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is fetched; the app counts as in front when that task's top activity
        // belongs to this package, and a null or empty list means it is not.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        if (taskInfo == null || taskInfo.isEmpty()) {
            return false;
        }
        String topPackageName = taskInfo.get(0).topActivity.getPackageName();

        return !TextUtils.isEmpty(topPackageName) && topPackageName.equals(context.getPackageName());
    }

    private void handleNotificationOpened(Context context, JSONObject json) {


        try {
            String target = json.getString("target");
            String targetId = json.getString("targetId");
            // This uses AppUtils rather than isAppInForeground, so the two foreground checks can
            // give different answers.
            if (AppUtils.isAppForeground(context.getPackageName())) {
                if (TextUtils.isEmpty(target)) {
                    return;
                }
                // Example: target "order" and targetId "42" give "order/42".
                String url = String.format("%s/%s", target, targetId);
                RxBus.getInstance().post(new NameBean().setName(url));

            } else {
                // The launch model always carries the raw JSON, but it carries a URL only when
                // target is non-empty.
                JPushLaunchModel model = new JPushLaunchModel();
                if(!TextUtils.isEmpty(target)){
                    model.setUrl(target +"/"+targetId);
                }
                model.setJsonString(json.toString());

                Intent i = new Intent(context, MainActivity.class);
                i.putExtra("url", model);
                // NEW_TASK is needed because a receiver's Context is not an Activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(i);
            }

        } catch (Exception e) {
            reportException(context, json, e);
        }

    }

    private JSONObject parseExtras(Bundle bundle) {
        JSONObject json = null;
        Set<String> keys = bundle.keySet();

        // Scans for the one extra key; an empty value leaves json null, and only the first match
        // is parsed.
        for (String key : keys) {
            if (key.equals("cn.jpush.android.EXTRA")) {
                String extraValue = bundle.getString("cn.jpush.android.EXTRA");
                if (TextUtils.isEmpty(extraValue)) {
                    break;
                }
                json = JSON.parseObject(extraValue);
                Timber.d(json.toString());
                break;
            }
        }

        return json;
    }
}
