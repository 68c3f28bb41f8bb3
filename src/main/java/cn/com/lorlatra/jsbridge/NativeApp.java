/*
 * Dispatches calls from the web page to native tasks. handler parses the JSON text, looks up the
 * method name in the static TASKS table, wraps the params and the callback in a Message, and
 * creates and runs the task on the activity's UI thread. Each early failure answers the callback
 * at once with an error object; a task that throws while it is created or run is reported and
 * answered the same way. Message carries this instance along with the callback.
 */
package cn.com.lorlatra.jsbridge;

import cn.com.pgy.bases.BaseActivity;
import cn.com.pgy.bases.BaseHelper;
import cn.com.lorlatra.bridge.BridgeMethods;
import cn.com.lorlatra.helper.ClearCacheTask;
import cn.com.lorlatra.jsinterface.Message;
import cn.com.lorlatra.tasks.AlipayPayTask;
import cn.com.lorlatra.tasks.BaseTask;
import cn.com.lorlatra.tasks.BrightnessTask;
import cn.com.lorlatra.tasks.CacheSizeTask;
import cn.com.lorlatra.tasks.DismissPageTask;
import cn.com.lorlatra.tasks.DynamicCodeTask;
import cn.com.lorlatra.tasks.GetVersionTask;
import cn.com.lorlatra.tasks.LaunchTask;
import cn.com.lorlatra.tasks.LocationTask;
import cn.com.lorlatra.tasks.MakeCallTask;
import cn.com.lorlatra.tasks.MapNavigationTask;
import cn.com.lorlatra.tasks.OpenPayAppTask;
import cn.com.lorlatra.tasks.OpenSecondaryWebViewTask;
import cn.com.lorlatra.tasks.OpenUrlTask;
import cn.com.lorlatra.tasks.PushMessageTask;
import cn.com.lorlatra.tasks.ReadContactsTask;
import cn.com.lorlatra.tasks.ScanCodeTask;
import cn.com.lorlatra.tasks.StorageValueTask;
import cn.com.lorlatra.tasks.StoreDataTask;
import cn.com.lorlatra.tasks.TakePhotoTask;
import cn.com.lorlatra.tasks.ClearSessionTask;
import cn.com.lorlatra.tasks.WeChatLoginTask;
import cn.com.lorlatra.tasks.share.ShareTask;
import cn.com.lorlatra.tasks.share.WxPayTask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.chopper.bridgewebview.WVJBWebView;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * 页面与原生的桥：页面发来 {"method": "<name>", "params": {...}}，按方法名创建对应任务并在主线程执行。
 */
public class NativeApp implements WVJBWebView.WVJBHandler<String, String> {

    /**
     * Each constructor reference in TASKS fits this interface, so a new bridge method needs a task
     * class with a (BaseActivity, Message) constructor and one entry in TASKS.
     */
    private interface TaskFactory {
        BaseTask create(BaseActivity activity, Message message);
    }

    /**
     * Bridge method name -> task. Names of BridgeMethods that no task serves are left out and are
     * answered as unknown.
     */
    private static final Map<String, TaskFactory> TASKS = new HashMap<>();

    static {
        // Filled once when the class loads and only read afterwards; putting the same key twice
        // would keep only the last factory.
        TASKS.put(BridgeMethods.OPEN_APP, LaunchTask::new);
        TASKS.put(BridgeMethods.TAKE_PHOTO, TakePhotoTask::new);
        TASKS.put(BridgeMethods.MAKE_CALL, MakeCallTask::new);
        TASKS.put(BridgeMethods.OPEN_SECONDARY_WEB_VIEW, OpenSecondaryWebViewTask::new);
        TASKS.put(BridgeMethods.SOCIAL_LOGIN, WeChatLoginTask::new);
        TASKS.put(BridgeMethods.SNS_SHARE, ShareTask::new);
        TASKS.put(BridgeMethods.SHOW_PAGE, OpenUrlTask::new);
        TASKS.put(BridgeMethods.GET_KEY, StorageValueTask::new);
        TASKS.put(BridgeMethods.SET_KEY, StoreDataTask::new);
        TASKS.put(BridgeMethods.SCAN_CODE, ScanCodeTask::new);
        TASKS.put(BridgeMethods.CLEAR, ClearSessionTask::new);
        TASKS.put(BridgeMethods.SCREEN_LIGHT, BrightnessTask::new);
        TASKS.put(BridgeMethods.GET_LOCATION, LocationTask::new);
        TASKS.put(BridgeMethods.DO_PAY, OpenPayAppTask::new);
        TASKS.put(BridgeMethods.START_NAVI, MapNavigationTask::new);
        TASKS.put(BridgeMethods.INIT_H5, PushMessageTask::new);
        TASKS.put(BridgeMethods.GET_CONTACTS, ReadContactsTask::new);
        TASKS.put(BridgeMethods.CLEAR_CACHE, ClearCacheTask::new);
        TASKS.put(BridgeMethods.GET_APP_VERSION, GetVersionTask::new);
        TASKS.put(BridgeMethods.CACHE_SIZE, CacheSizeTask::new);
        TASKS.put(BridgeMethods.DYNAMIC_CODE, DynamicCodeTask::new);
        TASKS.put(BridgeMethods.DISMISS_PAGE, DismissPageTask::new);
        TASKS.put(BridgeMethods.ALIPAY, AlipayPayTask::new);
        TASKS.put(BridgeMethods.WECHAT_PAY, WxPayTask::new);
    }

    /**
     * The activity that each task is built with and whose UI thread runs it.
     */
    private final BaseActivity activity;

    public NativeApp(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Entry of the "srsBridge" handler. A message that is not JSON, has no known method, or whose
     * task fails to start is answered with {"code": -1, "message": "..."}.
     */
    @Override
    public void handler(String data, WVJBWebView.WVJBResponseCallback<String> callback) {
        Timber.d("NativeApp/handler: %s", data);
        JSONObject pageMessage;
        try {
            // A parse failure is folded into null, so the single check below handles both a thrown
            // exception and a null result.
            pageMessage = JSON.parseObject(data);
        } catch (Exception e) {
            pageMessage = null;
        }
        if (pageMessage == null) {
            postMessage(error("invalid message: " + data), callback);
            return;
        }

        String method = pageMessage.getString("method");
        // A message without a method reaches the unknown branch and is answered with "unknown
        // method: null".
        TaskFactory factory = method == null ? null : TASKS.get(method);
        if (factory == null) {
            postMessage(error("unknown method: " + method), callback);
            return;
        }

        JSONObject params;
        try {
            // Params that cannot be turned into an object throw; absent params give null, which
            // Message replaces with an empty object.
            params = pageMessage.getJSONObject("params");
        } catch (Exception e) {
            postMessage(error("invalid params: " + pageMessage.get("params")), callback);
            return;
        }
        Message message = new Message(this, params, callback);
        // handler returns without waiting; the answer reaches the page later through the callback.
        activity.runOnUiThread(() -> {
            try {
                // A new task is built for each call, so no task state carries over between calls.
                factory.create(activity, message).run();
            } catch (Exception e) {
                BaseHelper.reportStaticException(activity, e);
                postMessage(error(method + " failed: " + e), callback);
            }
        });
    }

    /**
     * 回传结果给页面
     */
    public void postMessage(String json, WVJBWebView.WVJBResponseCallback<String> callback) {
        Timber.d("NativeApp/postMessage: %s", json);
        // Without a callback the result is only logged.
        if (callback != null) {
            callback.onResult(json);
        }
    }

    private static String error(String message) {
        // For example, error("unknown method: foo") gives {"code":-1,"message":"unknown method:
        // foo"}.
        JSONObject error = new JSONObject();
        error.put("code", -1);
        error.put("message", message);
        return error.toJSONString();
    }
}
