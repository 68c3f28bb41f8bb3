/*
 * Wraps the WeChat open SDK for the app. registerWeChat registers the configured app id with the
 * SDK. pay first checks that WeChat is installed, then asks WechatOpenApi for an offline payment
 * with the same id. Both methods pass every exception to BaseHelper.reportStaticException instead
 * of throwing it, and pay then returns false.
 */
package cn.com.lorlatra.openapi

import android.app.Activity
import android.content.Context
import cn.com.pgy.bases.BaseHelper
import cn.com.lorlatra.R
import cn.com.lorlatra.config.AppConfig
import cn.com.lorlatra.helper.AppHelper
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ToastUtils
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import timber.log.Timber

class WeChatPayHelper : BaseHelper() {
    companion object {

        /**
         * 注册app
         */
        fun registerWeChat(context: Context) {
            try {
                val appId = AppConfig.wechatAppId
                val wxApi = WXAPIFactory.createWXAPI(context, appId, true) //调用IWXAPIFactory.createWXAPI方法创建IWXAPI对象
                // Timber.tag sets a one-time tag that applies only to the very next log call, so
                // it is set again before each Timber.d.
                Timber.tag("WeChatPay")
                Timber.d("WeChatPay/注册是否成功：%s", wxApi.registerApp(appId)) //得到返回值，显示注册是否成功
            } catch (e: Exception) {
                BaseHelper.reportStaticException(context, e)
            }

        }

        /**
         * Returns true only when the query's resultCode is 1. A missing WeChat, any other code or
         * any exception yields false.
         */
        fun pay(context: Activity): Boolean {
            try {
                // 判断是否安装了微信
                if (!AppUtils.isAppInstalled("com.tencent.mm")) {
                    val data = String.format("market://details?id=%s", "com.tencent.mm")
                    AppHelper.openAppStore(context, data)
                    ToastUtils.showLong(R.string.plz_install_weixin)
                    return false
                }
                val response = WechatOpenApi.queryOfflinePay(context, AppConfig.wechatAppId, true)
                Timber.tag("WeChatPay")
                Timber.d("WeChatPay: data: %s, retCode: %s", response.data, response.resultCode)
                if (response.resultCode == 1)
                    return true
            } catch (e: Exception) {
                BaseHelper.reportStaticException(context, e)
            }

            return false
        }
    }
}
