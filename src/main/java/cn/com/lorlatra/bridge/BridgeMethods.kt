/*
 * Collects the method names that web pages use to call the JavaScript bridge, each as a
 * compile-time string constant, so code that handles or sends these calls shares one spelling of
 * every name.
 */
package cn.com.lorlatra.bridge

/**
 * Method names of the JavaScript bridge.
 */
object BridgeMethods {
    /**
     * 分享到微信消息
     */
    const val SHARE_BY_WECHAT_MESSAGE = "shareByWechatMessage"

    const val SHARE_MINI_PROGRAM_BY_WECHAT_MESSAGE = "shareMiniProgramByWechatMessage"

    const val OPEN_APP = "openApp"

    const val TAKE_PHOTO = "takePhoto"

    const val MAKE_CALL = "makeCall"

    /**
     * 页面跳转指定网页
     */
    const val OPEN_SECONDARY_WEB_VIEW = "openSecondaryWebView"

    const val SHOW_NOTIFICATION = "showNotification"

    const val SRS_BRIDGE = "srsBridge"

    /**
     * 登录
     */
    const val SOCIAL_LOGIN = "socialLogin"

    /**
     * 分享
     */
    const val SNS_SHARE = "snsShare"

    const val SHOW_PAGE = "showPage"

    /**
     * GET_KEY and SET_KEY are the read and write names of one pair.
     */
    const val GET_KEY = "getKey"
    const val SET_KEY = "setKey"

    /**
     * 调用扫码
     */
    const val SCAN_CODE = "scanCode"

    /**
     * 清空内容
     */
    const val CLEAR = "clear"

    const val SCREEN_LIGHT = "screenLight"

    const val GET_LOCATION = "getLocation"

    /**
     * 支付
     */

    const val DO_PAY = "doPay"

    /**
     * Unlike the other values, this one begins with a capital letter, so it has to be written
     * exactly so wherever the name is compared.
     */
    const val START_NAVI = "StartNavi"

    const val SET_GPS = "setGPS"

    /**
     * The value is all lowercase, "inith5", even though the constant is named INIT_H5.
     */
    const val INIT_H5 = "inith5"

    const val GET_CONTACTS = "getContacts"
    const val CLEAR_CACHE = "clearCache"
    const val GET_APP_VERSION = "getAppVersion"
    const val CACHE_SIZE = "cacheSize"
    const val DYNAMIC_CODE = "dynamicCode"
    const val DISMISS_PAGE = "dismissPage"
    /**
     * ALIPAY and WECHAT_PAY are names of their own, separate from DO_PAY.
     */
    const val ALIPAY = "alipay"
    const val WECHAT_PAY = "wechatPay"
    const val IS_NOTIFICATION_ENABLED = "isNotificationEnabled"
    const val OPEN_SETTING = "openSetting"
    const val IS_APP_INSTALLED = "isAppInstalled"
    const val SHARE_BY_WECHAT_MOMENT = "shareByWechatMoment"
}
