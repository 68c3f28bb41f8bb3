/*
 * Base for bridge tasks. The constructor unpacks a Message into the request JSON, the reply JSON
 * and the response callback. respond posts a string back through the message's native app using
 * that callback. Subclasses read request, fill callbackJson and then call respond.
 */
package cn.com.lorlatra.tasks;

import cn.com.pgy.bases.BaseActivity;
import cn.com.pgy.bases.BaseHelper;
import cn.com.lorlatra.jsinterface.Message;

import com.alibaba.fastjson.JSONObject;
import com.chopper.bridgewebview.WVJBWebView;

import java.lang.ref.WeakReference;

public class BaseTask extends BaseHelper implements Runnable {

    public Message message;

    public JSONObject request;

    public JSONObject callbackJson;

    private WVJBWebView.WVJBResponseCallback<String> responseCallback;

    public BaseActivity activity;


    public BaseTask(BaseActivity activity, Message message) {

        // The callback is captured here so respond can answer the same JS call later, including
        // from asynchronous listeners that run after run() has returned.
        responseCallback = message.getCallBackFunction();
        this.activity = new WeakReference<>(activity).get();
        this.message = message;
        request = message.getRequest();
        callbackJson = message.getCallbackJson();
    }

    public void respond(String responseData) {
        message.getNativeApp().postMessage(responseData, responseCallback);
    }

    @Override
    public void run() {
        // null implementation, should be overridden by subclasses
    }

}
