// Stand-in for com.chopper.bridgewebview.WVJBWebView (an X5 port of WebViewJavascriptBridge, not served):
// a Tencent X5 WebView with a JSON message bridge between native handlers and the page.
//
// Protocol. Page -> native: the page calls WVJBInterface.postMessage(json), where json is either a call
// {handlerName, data, callbackId} or a reply {responseId, responseData} to a native callHandler.
// Native -> page: window.WVJBReceive(json) is evaluated with a call {handlerName, data, callbackId} or a
// reply {responseId, responseData} (responseId = the page's callbackId).
package com.chopper.bridgewebview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class WVJBWebView extends com.tencent.smtt.sdk.WebView {

    public interface WVJBHandler<T, R> {
        void handler(T data, WVJBResponseCallback<R> callback);
    }

    public interface WVJBResponseCallback<T> {
        void onResult(T data);
    }

    /** Name under which the bridge object is visible to the page's JavaScript. */
    public static final String INTERFACE_NAME = "WVJBInterface";
    /** JavaScript function of the page that receives the native messages. */
    public static final String RECEIVE_FUNCTION = "window.WVJBReceive";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, WVJBHandler<String, String>> handlers = new ConcurrentHashMap<>();
    private final Map<String, WVJBResponseCallback<Object>> callbacks = new ConcurrentHashMap<>();
    private final AtomicLong nextCallbackId = new AtomicLong();
    private final JsInterface jsInterface = new JsInterface();

    public WVJBWebView(Context context) {
        super(context);
        addJavascriptInterface(jsInterface, INTERFACE_NAME);
    }

    public WVJBWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addJavascriptInterface(jsInterface, INTERFACE_NAME);
    }

    public void registerHandler(String handlerName, WVJBHandler<String, String> handler) {
        handlers.put(handlerName, handler);
    }

    public void callHandler(String handlerName, Object data) {
        callHandler(handlerName, data, null);
    }

    /** Sends {handlerName, data, callbackId} to the page; its reply reaches callback on the main thread. */
    public void callHandler(String handlerName, Object data, WVJBResponseCallback<Object> callback) {
        JSONObject message = new JSONObject();
        message.put("handlerName", handlerName);
        message.put("data", data);
        if (callback != null) {
            String callbackId = "native_cb_" + nextCallbackId.incrementAndGet();
            callbacks.put(callbackId, callback);
            message.put("callbackId", callbackId);
        }
        sendToPage(message);
    }

    /** The object the page calls (also reachable from native code, e.g. tests). */
    public JsInterface getJsInterface() {
        return jsInterface;
    }

    private void sendToPage(JSONObject message) {
        final String script = RECEIVE_FUNCTION + " && " + RECEIVE_FUNCTION + "(" + message.toJSONString() + ");";
        mainHandler.post(() -> evaluateJavascript(script, null));
    }

    public class JsInterface {
        /** Called by the page (on the JavaBridge thread) with a call or a reply, as JSON. */
        @JavascriptInterface
        public void postMessage(String json) {
            final JSONObject message = JSON.parseObject(json);
            if (message == null) {
                return;
            }
            if (message.containsKey("responseId")) {
                response(json);
                return;
            }
            final String callbackId = message.getString("callbackId");
            final WVJBHandler<String, String> handler = handlers.get(message.getString("handlerName"));
            mainHandler.post(() -> {
                WVJBResponseCallback<String> reply = responseData -> {
                    if (callbackId == null) {
                        return;
                    }
                    JSONObject response = new JSONObject();
                    response.put("responseId", callbackId);
                    response.put("responseData", responseData);
                    sendToPage(response);
                };
                if (handler != null) {
                    handler.handler(message.getString("data"), reply);
                } else {
                    reply.onResult(null);
                }
            });
        }

        /** Called by the page with {responseId, responseData}, the reply to a native callHandler. */
        @JavascriptInterface
        public void response(String json) {
            JSONObject message = JSON.parseObject(json);
            if (message == null) {
                return;
            }
            final WVJBResponseCallback<Object> callback = callbacks.remove(message.getString("responseId"));
            final Object responseData = message.get("responseData");
            if (callback != null) {
                mainHandler.post(() -> callback.onResult(responseData));
            }
        }
    }
}
