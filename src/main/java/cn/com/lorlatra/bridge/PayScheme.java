/*
 * Holds two custom-scheme URIs, each naming a page inside a payment app, kept as inlined
 * constants.
 */
package cn.com.lorlatra.bridge;

/**
 * Pay scheme
 */

public class PayScheme {
    /**
     * 支付宝
     */
    public static final String alipayScanScheme = "alipayqr://platformapi/startapp?saId=20000056";
    /**
     * 翼支付
     */
    public static final String bestPayScheme = "bestpay://page?action=paycode";

    private PayScheme() {
    }
}
