// Stand-in for the minified Alipay `i.a.c.j.a` (com.alipay.sdk.util.H5PayResultModel): the result of an
// intercepted H5 payment.
package i.a.c.j;

public class a {

    private final String returnUrl;
    private final String resultCode;

    public a(String returnUrl, String resultCode) {
        this.returnUrl = returnUrl;
        this.resultCode = resultCode;
    }

    /** getReturnUrl(). */
    public String a() {
        return returnUrl;
    }

    /** getResultCode(). */
    public String b() {
        return resultCode;
    }
}
