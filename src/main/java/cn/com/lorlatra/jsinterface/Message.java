package cn.com.lorlatra.jsinterface;

import cn.com.lorlatra.jsbridge.NativeApp;

import com.alibaba.fastjson.JSONObject;
import com.chopper.bridgewebview.WVJBWebView;

/**
 * One call from the page: the params it sent, the callback that answers it, and the reply the
 * task fills in.
 */
public class Message {

    private final NativeApp nativeApp;

    private final JSONObject request;

    private final JSONObject callbackJson = new JSONObject();

    private final WVJBWebView.WVJBResponseCallback<String> callBackFunction;

    /**
     * A missing params object becomes an empty one, so tasks can read keys without a null check.
     */
    public Message(NativeApp nativeApp, JSONObject request, WVJBWebView.WVJBResponseCallback<String> callBackFunction) {
        this.nativeApp = nativeApp;
        this.request = request == null ? new JSONObject() : request;
        this.callBackFunction = callBackFunction;
    }

    public WVJBWebView.WVJBResponseCallback<String> getCallBackFunction() {
        return callBackFunction;
    }

    /**
     * 页面传入的参数
     */
    public JSONObject getRequest() {
        return request;
    }

    /**
     * 回传给页面的数据，由任务填写
     */
    public JSONObject getCallbackJson() {
        return callbackJson;
    }

    public NativeApp getNativeApp() {
        return nativeApp;
    }

    /**
     * The reply as JSON text, e.g. {"version":"1.0"}.
     */
    public String getCallbackString() {
        return callbackJson.toJSONString();
    }
}
