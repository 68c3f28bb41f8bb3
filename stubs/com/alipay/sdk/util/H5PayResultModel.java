// Stand-in for com.alipay.sdk.util.H5PayResultModel (Alipay SDK, not on the class path): the result of an
// intercepted H5 payment.
package com.alipay.sdk.util;

public class H5PayResultModel {

    private final String returnUrl;
    private final String resultCode;

    public H5PayResultModel(String returnUrl, String resultCode) {
        this.returnUrl = returnUrl;
        this.resultCode = resultCode;
    }

    public String getReturnUrl() {
        return returnUrl;
    }

    public String getResultCode() {
        return resultCode;
    }
}
