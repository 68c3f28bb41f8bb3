/*
 * Web view client for SrsWebView that pushes startup values into the page and sends some links
 * outside the web view. Every page start and finish queues scripts that set window.DEVICE, a
 * fallback regionBlockCode, the device id and dynamicCodeStatus in the page. The device id is read
 * through HotUpdate.readDeviceId and then kept. URL loads are offered first to Alipay's
 * interceptor, whose result is passed back to the page's alipayCallBack; mailto, geo, tel and
 * smsto links open an external activity. When the initial URL finishes, a pending push URL is
 * posted on RxBus once, and the listener's onReady runs after every finished page.
 */
package cn.com.lorlatra.web

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import cn.com.lorlatra.application.Yoren
import cn.com.lorlatra.bean.NameBean
import cn.com.lorlatra.bus.RxBus
import cn.com.lorlatra.helper.SpUtil
import cn.com.lorlatra.model.JPushLaunchModel
import cn.com.lorlatra.support.HotUpdate
import cn.com.lorlatra.thread.ThreadUtils
import cn.com.lorlatra.view.SrsWebView
import com.alipay.sdk.app.H5PayCallback
import com.alipay.sdk.app.PayTask
import com.blankj.utilcode.util.SPUtils
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebView
import com.alipay.sdk.util.H5PayResultModel
import timber.log.Timber

/**
 * pendingLaunchModel is cleared after it is posted. When mJsWebView is null, every script
 * evaluation in this class does nothing, because each call goes through ?.
 */
class JsWebViewClient(private val initialUrl: String?, private var pendingLaunchModel: JPushLaunchModel?, private val mJsWebView: SrsWebView?) : com.tencent.smtt.sdk.WebViewClient() {

    /**
     * Filled by the first injectStartupScripts run that gets a non-null id; while readDeviceId
     * keeps returning null, every page start or finish asks again.
     */
    private var deviceId: String? = null

    private val deviceScript =
            "javascript:(function() {" +
                    "window.DEVICE = 1;" +
                    "window.isLessThanKitKat = ${this.isPreKitKat()};" +
                    "})()"
    private val regionBlockScript =
            "javascript:window.localStorage.setItem(\"regionBlockCode\",\"lorlatra\");"
    private val setDeviceIdScript =
            "javascript:window.localStorage.setItem(\"deviceId\",\"%1\$s\");"
    private val enterPhoneNumberScript = "javascript:window.location.hash = \"#enterPhoneNumber\";"
    private val dynamicCodeStatusScript =
            "javascript:window.localStorage.setItem(\"dynamicCodeStatus\",\"yes\");"

    private var pageFinishListener: PageFinishListener? = null

    /**
     * Only one listener is held; setting a new one replaces the previous one.
     */
    fun setPageFinishListener(listener: PageFinishListener) {
        pageFinishListener = listener
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        Timber.d( "shouldOverrideUrlLoading: %s", url)
        // Alipay's interceptor gets first chance at every URL. When it takes one, true stops the
        // web view from loading it, and the pay result arrives later in AlipayPayCallback.
        val intercepted = PayTask(view?.context as Activity)
            .payInterceptorWithUrl(url, true, AlipayPayCallback(view))
        if (intercepted) {
            return true
        }
        // Only these four prefixes go to the system through ACTION_VIEW. The SMS prefix is
        // "smsto:", so a plain "sms:" link falls through to default handling.
        if (url!!.startsWith(mailtoPrefix) || url.startsWith(geoPrefix) || url.startsWith(telPrefix) || url.startsWith(
                smsPrefix
            )) {
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            view!!.context.startActivity(intent)
            return true
        }
        return super.shouldOverrideUrlLoading(view, url)
    }

    private fun isPreKitKat(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
    }

    // 证书错误时取消请求
    override fun onReceivedSslError(
        webView: WebView,
        sslErrorHandler: SslErrorHandler,
        sslError: SslError
    ) {
        sslErrorHandler.cancel()
    }

    private class AlipayPayCallback(private val webView: WebView?) : H5PayCallback{
        override fun onPayResult(result: H5PayResultModel) {
            val payResultStatus = result.resultCode
            val url = result.returnUrl

            // Evaluation is posted to the UI thread. The result code and return URL are escaped
            // and placed inside single quotes. A null code becomes '', while a null URL leaves
            // escapeJs returning null, which String.format prints as 'null'.
            ThreadUtils.runOnUiThread {
                val alipayCall = String.format(
                    "javascript:window.lib.bridge.alipayCallBack('%1\$s', '%2\$s')",
                    escapeJs(payResultStatus ?: ""),
                    escapeJs(url)
                )
                webView!!.evaluateJavascript(alipayCall, AlipayNoopCallback)
            }
        }

        // 转义后放入单引号 JS 字符串
        private fun escapeJs(value: String?): String? =
            value?.replace("\\", "\\\\")?.replace("'", "\\'")?.replace("\n", "\\n")?.replace("\r", "\\r")
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        Timber.d( "onPageStarted: %s", url)
        // Injection runs on start as well as on finish, so the values are set again for each load.
        injectStartupScripts()
        super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        this.injectStartupScripts()
        this.injectPhoneNumberHint()

        // The finished URL must equal initialUrl exactly. Clearing the model afterwards keeps a
        // reload of the initial page from posting the push URL again.
        if (url == this.initialUrl && pendingLaunchModel != null) {
            RxBus.getInstance().post(NameBean().setName(pendingLaunchModel!!.url))

            this.pendingLaunchModel = null
        }
        this.pageFinishListener?.onReady()
    }

    private fun injectStartupScripts() {
        // The preference read and readDeviceId run off the main thread; each script itself is
        // posted back to the main looper by evaluateScript.
        ThreadUtils.runInBackground {
            this.evaluateScript(deviceScript)
            val regionBlockCode: String =
                SpUtil.getString(Yoren.context, "regionBlockCode", "")
            // The fixed "lorlatra" code is written to localStorage only while the native
            // regionBlockCode preference is empty.
            if (regionBlockCode.isEmpty())
                this.evaluateScript(regionBlockScript)
            if (this.deviceId == null) {
                this.deviceId = HotUpdate.readDeviceId(Yoren.context!!)
            }
            val setDeviceIdScript =
                String.format(this.setDeviceIdScript, this.deviceId)
            this.evaluateScript(setDeviceIdScript)
            this.evaluateScript(dynamicCodeStatusScript)
        }
    }

    /**
     * This callback, NoopEvalCallback and AlipayNoopCallback all ignore the value a script
     * returns.
     */
    private object HintNoopCallback : ValueCallback<String> {
        override fun onReceiveValue(value: String?) {

        }
    }

    private object NoopEvalCallback : ValueCallback<String> {
        override fun onReceiveValue(value: String?) {

        }
    }

    /**
     * Even with the default delay of 0, the script is posted, not run inline, so it executes on
     * the main thread after the messages already queued there.
     */
    private fun evaluateScript(script: String, delayMillis: Long = 0) {
        this.postDelayedOnMain( Runnable{
            mJsWebView?.evaluateJavascript(script, NoopEvalCallback)
        }, delayMillis)
    }

    private fun postDelayedOnMain(runnable: Runnable, delayMillis: Long) {
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed(runnable, delayMillis)
    }

    // 首次打开时跳转到输入手机号页面
    private fun injectPhoneNumberHint() {
        // The ENTER_PHONE_NUM flag is set to true before the delayed script runs, so the jump to
        // #enterPhoneNumber is tried only once until the flag is cleared, even if the page has
        // changed by the time the 2000 ms delay ends.
        val enterPhoneNum = SPUtils.getInstance().getBoolean(enterPhoneNumKey, false)
        if (!enterPhoneNum) {
            SPUtils.getInstance().put(enterPhoneNumKey, true)
            Handler().postDelayed({
                mJsWebView?.evaluateJavascript(
                    this.enterPhoneNumberScript,
                    HintNoopCallback
                )
            }, 2000L)
        }
    }

    private object AlipayNoopCallback : ValueCallback<String> {
        override fun onReceiveValue(value: String?) {

        }
    }

    interface PageFinishListener {
        fun onReady()
    }

    companion object {
        private val enterPhoneNumKey = "ENTER_PHONE_NUM"
        private val mailtoPrefix = "mailto:"
        private val geoPrefix = "geo:"
        private val telPrefix = "tel:"
        /**
         * The SMS prefix is "smsto:", not "sms:".
         */
        private val smsPrefix = "smsto:"
    }
}
