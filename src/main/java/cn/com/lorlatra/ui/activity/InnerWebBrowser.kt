/*
 * Shows a web page in an in-app browser screen and reports how loading went by broadcasting
 * "SUCCESS" when a page finishes, or "LOAD_TIMEOUT" if ten seconds pass first. onCreate runs the
 * steps in a fixed order. parseIntent reads the mainUrl and redirectUrl extras, then readExtras
 * may overwrite url from a nested bundle, and hideTitleBar applies the flag that both of them set.
 * After that the web view is configured and loading starts together with the timer. redirectUrl is
 * shared state: it is loaded once, either after a page finishes or straight away on a new intent,
 * and then cleared. Payment URLs go to the Alipay PayTask interceptor, and "srsBridge" JavaScript
 * calls go to a NativeApp.
 */
package cn.com.lorlatra.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import cn.com.pgy.bases.BaseActivity
import cn.com.lorlatra.R
import cn.com.lorlatra.helper.ConfigurationUtils
import cn.com.lorlatra.helper.PhotoUtils
import cn.com.lorlatra.helper.StatusBarUtil
import cn.com.lorlatra.jsbridge.NativeApp
import cn.com.lorlatra.model.InnerWebBrowserModel
import cn.com.lorlatra.ui.activity.main.MainActivity
import cn.com.lorlatra.view.SrsWebView
import cn.jpush.android.api.JPushInterface
import com.alipay.sdk.app.H5PayCallback
import com.alipay.sdk.app.PayTask
import com.alipay.sdk.util.H5PayResultModel
import com.baidu.mobstat.StatService
import com.chopper.bridgewebview.WVJBWebView
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import kotlinx.android.synthetic.main.activity_inner_browser.*
import timber.log.Timber

class InnerWebBrowser : BaseActivity() {
    /**
     * parseIntent sets this to true when mainUrl is present, readExtras can replace it with the
     * bundle's "titleBarDisappear", and hideTitleBar reads it once.
     */
    private var titleBarHidden = false
    private var url: String? = null
    private var title: String? = null
    private var nativeApp: NativeApp? = null
    /**
     * Holds a decoded redirect target that is still waiting to be loaded; it is reset to null once
     * loaded, so each intent's redirect is used at most once.
     */
    private var redirectUrl: String? = null
    private val userAgentSuffix = " lawson_app"

    /**
     * Counts 10 000 ms in 1 000 ms ticks, and the ticks do nothing; only onFinish matters, so a
     * timeout is broadcast only if onPageFinished or onDestroy has not cancelled the timer first.
     */
    private val loadTimer = object : CountDownTimer(1000 * 10, 1000) {
        override fun onTick(millisUntilFinished: Long) {}

        override fun onFinish() {
            val intent = Intent("ministop.intent.action.SECONDARY_WEBVIEW_LOADING_RESULT")
            intent.putExtra("loadResult", "LOAD_TIMEOUT")
            sendBroadcast(intent)
        }
    }

    override fun setupListeners() {
        configureWebView()
        // Steps back through the web history first, and leaves through onBackPressed only when
        // there is no history left.
        findViewById<ImageView>(R.id.backBtn).also {
            it.setOnClickListener {
                if (innerWebView.canGoBack()) {
                    innerWebView.goBack()
                } else {
                    onBackPressed()
                }
            }
        }
        findViewById<ImageView>(R.id.closeBtn).also {
            it.setOnClickListener { navigateToMain() }
        }
        if (title != null) {
            webTitleView.text = title
        }
    }

    override val webView: SrsWebView
        get() {
            return innerWebView
        }

    /**
     * Every finish, including the one in openMainActivity, plays the slide-out animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    override fun readExtras() {
        val bundle = intent?.getBundleExtra(EXTRA_DATA)
        if (bundle != null) {
            val innerWebBrowserModel = bundle.getParcelable<InnerWebBrowserModel>(EXTRA_INNER_WEB_MODEL)
            Timber.d("innerWebBrowserModel: $innerWebBrowserModel")
            // Without a parcelled model, the bundle's "url" and "titleBarDisappear" replace
            // whatever parseIntent set, even when those keys are absent (url becomes null, the
            // flag becomes false).
            if (innerWebBrowserModel == null) {
                url = bundle.getString("url")
                titleBarHidden = bundle.getBoolean("titleBarDisappear")
            } else {
                url = innerWebBrowserModel.url
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtil.applyLightStatusBar(this)
        setContentView(R.layout.activity_inner_browser)
        //解析intent
        parseIntent(intent)
        // This runs after parseIntent, so a bundle under EXTRA_DATA wins over the mainUrl extra.
        readExtras()
        hideTitleBar()
        setupListeners()
        // url can still be null here if neither the extras nor the bundle supplied one.
        loadUrlWithTimer(url)
    }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(ConfigurationUtils.applyDefaultConfiguration(newBase))
    }

    private fun navigateToMain() {
        openMainActivity()
    }

    /**
     * Opens MainActivity and closes this screen.
     */
    private fun openMainActivity() {
        val intentMain = Intent(this, MainActivity::class.java)
        startActivity(intentMain)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here stops the timer from broadcasting a timeout after the screen is gone.
        cancelLoadTimer()
        innerWebView.destroy()
    }

    private fun hideTitleBar() {
        if (titleBarHidden) {
            val contentView = findViewById<ViewGroup>(android.R.id.content)
            val childOfContent = contentView.getChildAt(0)
            // Turns off system-window padding on the layout root, so the content is not inset for
            // the title bar that is hidden next.
            childOfContent.fitsSystemWindows = false
            findViewById<View>(R.id.title_bar).visibility = View.GONE
        }
    }

    private fun configureWebView() {
        innerWebView.apply {
            with(this.settings) {
                domStorageEnabled = true
                setAppCacheEnabled(true)
                allowFileAccess = true
                // Limits the app cache to 8 * 1024 * 1024 = 8 388 608 bytes.
                setAppCacheMaxSize((8 * 1024 * 1024).toLong())
                setAllowFileAccessFromFileURLs(false)
                allowContentAccess = true
                setAllowUniversalAccessFromFileURLs(false)
                setSavePassword(false)
                javaScriptEnabled = true
                setSaveFormData(false)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // mixedContentMode is only available from Lollipop (API 21) onward.
                    mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
                }
                // Appends the suffix to whatever user agent the web view already has, so every
                // page request carries " lawson_app" at its end.
                userAgentString = userAgentString + userAgentSuffix
            }
            registerHandler("srsBridge", object : WVJBWebView.WVJBHandler<String, String> {
                override fun handler(data: String?, callback: WVJBWebView.WVJBResponseCallback<String>?) {
                    // NativeApp is created on the first bridge call and reused for every later
                    // call.
                    if (nativeApp == null) {
                        nativeApp = NativeApp(this@InnerWebBrowser)
                    }
                    nativeApp?.handler(data, callback)
                }
            })
            webChromeClient = object : WebChromeClient() {
                override fun onReceivedTitle(view: WebView?, receivedTitle: String?) {
                    // Null or empty titles are ignored, so the title already shown stays.
                    if (receivedTitle == null || receivedTitle.isEmpty()) {
                        return
                    }
                    webTitleView.text = receivedTitle
                }
            }

            webViewClient = InnerWebViewClient()
        }
    }

    private fun startLoadTimer() {
        loadTimer.start()
    }

    private fun cancelLoadTimer() {
        loadTimer.cancel()
    }

    private fun loadUrlWithTimer(url: String?) {
        startLoadTimer()
        innerWebView.loadUrl(url)
    }

    inner class InnerWebViewClient : WebViewClient() {
        private var returnUrl: String? = null

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            val payTask = PayTask(view?.context as Activity)
            Timber.i("shouldOverrideUrlLoading: %s", url)
            // When the interceptor returns true it has taken the URL over as a payment. The
            // callback reads returnUrl when it fires, so it sees the value stored below and loads
            // it if it is not empty.
            val result = payTask.payInterceptorWithUrl(url, true, object : H5PayCallback {
                override fun onPayResult(result: H5PayResultModel) {
                    Timber.i("shouldOverrideUrlLoading/returnUrl: $returnUrl resultCode: ${result.returnUrl}")
                    if (!TextUtils.isEmpty(returnUrl)) {
                        view?.loadUrl(returnUrl)
                    }
                }
            })
            if (result) {
                returnUrl = url?.getQueryParam("return_url")
            }
            return if (result) {
                true
            } else super.shouldOverrideUrlLoading(view, url)
        }

        override fun onPageFinished(webView: WebView?, url: String?) {
            super.onPageFinished(webView, url)
            // Only the first page to finish triggers the redirect; clearing it stops the redirect
            // page's own finish from loading it again. That redirect load does not restart the
            // timer.
            if (redirectUrl != null) {
                webView?.loadUrl(redirectUrl)
                redirectUrl = null
            }
            // Every finished page, including the redirect, cancels the timer and broadcasts
            // SUCCESS.
            cancelLoadTimer()
            val intent = Intent("ministop.intent.action.SECONDARY_WEBVIEW_LOADING_RESULT")
            intent.putExtra("loadResult", "SUCCESS")
            sendBroadcast(intent)
        }
    }

    private fun String.getQueryParam(name: String): String? {
        // getQueryParameter already decodes once, and Uri.decode decodes one more layer. A missing
        // parameter gives null.
        return Uri.decode(Uri.parse(this).getQueryParameter(name))
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // parseIntent also replaces url and may set titleBarHidden, but neither is applied again
        // here; only a redirectUrl causes a load.
        loadFromIntent(intent)
    }

    /*
    通过intent重新加载
     */
    private fun loadFromIntent(intent: Intent?) {
        parseIntent(intent)
        if (redirectUrl != null) {
            // Loads right away with a restarted timer; clearing redirectUrl keeps onPageFinished
            // from loading it a second time.
            loadUrlWithTimer(redirectUrl)
            redirectUrl = null
        }
    }

    /*
    解析intent
     */
    private fun parseIntent(intent: Intent?) {
        // An empty extra becomes null, meaning no redirect; a non-empty one is percent-decoded
        // once.
        redirectUrl = intent?.getStringExtra("redirectUrl")?.let {
            if (it.isNotEmpty()) {
                Uri.decode(it)
            } else {
                null
            }
        }
        url = intent?.getStringExtra("mainUrl")?.let {
            if (it.isNotEmpty()) {
                Uri.decode(it)
            } else {
                null
            }
        }
        if (url != null) {
            // Any mainUrl hides the title bar, unless readExtras overrides the flag later.
            titleBarHidden = true
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            PhotoUtils.IMAGE_CAPTURE_REQUEST_CODE -> {
                // The photo result is signalled without resultCode or data; all other request
                // codes go to the superclass.
                val broadCastIntent = Intent("ministop.intent.action.SEND_TAKE_PHOTO_RESULT")
                sendBroadcast(broadCastIntent)
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }

    }

    override fun onResume() {
        super.onResume()
        // JPush and StatService are paired with the onPause calls below.
        JPushInterface.onResume(this)
        StatService.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        JPushInterface.onPause(this)
        StatService.onPause(this)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Handles back the same way as the back button, except that with no history it opens
        // MainActivity instead of calling onBackPressed; the key is always consumed.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (innerWebView.canGoBack()) {
                innerWebView.goBack()
                true
            } else {
                openMainActivity()
                true
            }
        } else super.onKeyDown(keyCode, event)
    }

    companion object {
        /**
         * Key of the Bundle extra that readExtras looks for.
         */
        const val EXTRA_DATA = "data"
        const val EXTRA_INNER_WEB_MODEL = "INNER_WEB_MODEL"
    }
}
