// Stand-in for com.alipay.sdk.app.PayTask (Alipay SDK, not on the class path). There is no Alipay client or
// server here: payV2 asks PayTask.gateway, which by default answers that the order was not paid
// (resultStatus 6001). A test may install another Gateway. payInterceptorWithUrl takes no URL.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    /** Where a payment order goes; answers Alipay's result map {resultStatus, result, memo}. */
    public interface Gateway {
        Map<String, String> pay(Activity activity, String orderInfo);
    }

    /** Answers every order as not paid (the user cancelled). */
    public static final Gateway UNPAID = (activity, orderInfo) -> {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "Alipay is not available: the order was not paid");
        return result;
    };

    public static volatile Gateway gateway = UNPAID;

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** Pays orderInfo through the gateway (blocking; call it off the main thread). */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        return gateway.pay(activity, orderInfo);
    }

    /** No Alipay H5 interception here: the URL is never taken and the callback never called. */
    public boolean payInterceptorWithUrl(String url, boolean isShowPayLoading, H5PayCallback callback) {
        return false;
    }
}
