// Stand-in for com.alipay.sdk.app.H5PayCallback (Alipay SDK, not on the class path), taking the minified
// result model i.a.c.j.a as the app's code does.
package com.alipay.sdk.app;

public interface H5PayCallback {
    void onPayResult(i.a.c.j.a result);
}
