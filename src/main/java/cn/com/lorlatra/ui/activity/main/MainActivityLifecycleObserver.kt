/*
 * Ties a WebView-hosting MainActivity to its lifecycle. On create it builds the pay popup, starts
 * background event subscriptions, configures the WebView, loads the page, registers three local
 * broadcast receivers and defers push and location setup. The page reports readiness through
 * onReady. After that, a pending route stored under "DismissPageTask" is pushed into the page's
 * location hash on every resume. Hot-update broadcasts apply downloaded patches in the background
 * and, on success, ask the H5 page whether to reload. Destroy cancels the delayed tasks,
 * unregisters the receivers and disposes the subscriptions.
 */
package cn.com.lorlatra.ui.activity.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.text.TextUtils
import android.view.View

import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import cn.com.lorlatra.R
import cn.com.lorlatra.api.HotUpdateManager
import cn.com.lorlatra.bean.JsonBean
import cn.com.lorlatra.bean.NameBean
import cn.com.lorlatra.bean.NotificationListBean
import cn.com.lorlatra.bean.PlaceholderBean
import cn.com.lorlatra.bus.RxBus
import cn.com.lorlatra.downservice.bean.FileInfo
import cn.com.lorlatra.helper.AppHelper
import cn.com.lorlatra.helper.CacheUtils
import cn.com.lorlatra.helper.LocationServiceManager
import cn.com.lorlatra.helper.SpUtil
import cn.com.lorlatra.model.JPushLaunchModel
import cn.com.lorlatra.openapi.WeChatPayHelper
import cn.com.lorlatra.support.HotUpdate
import cn.com.lorlatra.support.HotUpdatePatcher
import cn.com.lorlatra.thread.ThreadUtils
import cn.com.lorlatra.ui.popup.PayPopupDialog
import cn.com.lorlatra.web.JsWebViewClient
import cn.jpush.android.api.JPushInterface

import com.alibaba.fastjson.JSON
import com.baidu.mobstat.StatService
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NetworkUtils
import com.chopper.bridgewebview.WVJBWebView
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.umeng.socialize.Config

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import timber.log.Timber

/**
 * Handles lifecycle events for MainActivity.
 */
class MainActivityLifecycleObserver(private val mainActivity: MainActivity) :
    LifecycleObserver, JsWebViewClient.PageFinishListener {

    /**
     * Set to true only by onReady and never reset. Until then resume skips route dispatch, because
     * onReady dispatches it itself once the page can handle a hash change.
     */
    private var pageLoaded = false
    // Assigned on a background thread (subscribeEvents), read in destroy on the main thread.
    @Volatile private var innerPageDisposable: Disposable? = null
    /**
     * Like the other three disposables, this is assigned in subscribeEvents and disposed in
     * destroy.
     */
    @Volatile private var notificationDisposable: Disposable? = null
    @Volatile private var notificationClickDisposable: Disposable? = null
    @Volatile private var webEventDisposable: Disposable? = null
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this observer.
     * Destroy clears all its callbacks, so the 3000 ms task posted in initJPush cannot run after
     * destroy.
     */
    private val delayedTaskHandler = Handler()
    /**
     * Built in create. onReady toggles its progress bar and close button, and checkH5Version
     * reloads directly while it is showing.
     */
    private var popupController: PayPopupDialog? = null
    /**
     * Null when the launching intent has no "url" extra. It must be read before configureWebView,
     * which passes it to the JsWebViewClient constructor.
     */
    private var launchModel: JPushLaunchModel? = null

    /**
     * The H5 "newH5Version" reply counts as a yes when it is this Int or the String "1".
     */
    private val successCode = 1

    private val hotUpdateReceiver = HotUpdateReceiver()

    /**
     * Loads the "AD_JUMP_KEY" extra into the activity's WebView for AD_JUMP_ACTION broadcasts
     * only.
     */
    private val adJumpReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            if (intent != null && "AD_JUMP_ACTION" == action) {
                val redirectUrl = intent.getStringExtra("AD_JUMP_KEY")
                Timber.d("MainActivity/redirectUrl: %s", redirectUrl)
                AppHelper.loadUrl(mainActivity.webView, redirectUrl)
            }
        }
    }

    /**
     * Registered for HOT_UPDATE_FAIL, HOT_UPDATE_SUCCESS and NO_UPDATE. All three clear the
     * requesting flag, and only success goes on to the H5 version check.
     */
    private val hotUpdateResultReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            HotUpdateManager.getInstance().resetRequesting()
            val action = intent?.action
            if (intent != null && "HOT_UPDATE_SUCCESS" == action) {
                checkH5Version()
            }
        }
    }

    /**
     * Order matters here. readLaunchModel comes before configureWebView so the client receives the
     * model, and configureWebView comes before loadPage so the settings and page-finish listener
     * are in place for the first load.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun create() {
        popupController = UserCardBuilder().createCard(mainActivity)
        initBackgroundServices()
        readLaunchModel()
        configureWebView()
        mainActivity.loadPage()
        registerReceivers()
        initJPush()
    }

    /**
     * Unregisters exactly the three receivers added in registerReceivers. It also marks
     * "IS_XWALK_READY" false and stops the location service started by the delayed task.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        delayedTaskHandler.removeCallbacksAndMessages(null)
        mainActivity.unregisterReceiver(adJumpReceiver)
        mainActivity.unregisterReceiver(hotUpdateReceiver)
        mainActivity.unregisterReceiver(hotUpdateResultReceiver)
        AppHelper.disposeQuietly(innerPageDisposable)
        AppHelper.disposeQuietly(notificationDisposable)
        AppHelper.disposeQuietly(notificationClickDisposable)
        AppHelper.disposeQuietly(webEventDisposable)
        SpUtil.putBoolean(mainActivity, "IS_XWALK_READY", false)
        LocationServiceManager.stopLocationService(mainActivity)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun pause() {
        JPushInterface.onPause(mainActivity)
        StatService.onPause(mainActivity)
    }

    /**
     * Before the first onReady, route dispatch is left to onReady. Every resume and stop clears
     * the hot-update requesting flag.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun resume() {
        if (pageLoaded) {
            dispatchPendingRoute()
        }
        stopRequests()
        JPushInterface.onResume(mainActivity)
        StatService.onResume(mainActivity)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun stop() {
        stopRequests()
    }

    private fun stopRequests() {
        HotUpdateManager.getInstance().resetRequesting()
    }

    /**
     * Reads and then clears the stored task, so each stored route is dispatched at most once,
     * whichever of resume or onReady consumes it first.
     */
    private fun getPendingRoute(): String {
        val taskInfo =
            SpUtil.getStringFromAppContext("DismissPageTask")
        SpUtil.putStringToAppContext("DismissPageTask", "")
        Timber.d("MainActivity/getDataFromIntent: %s", taskInfo)
        return taskInfo
    }

    /**
     * Called by the JsWebViewClient registered in configureWebView when the page finishes loading.
     */
    override fun onReady() {
        pageLoaded = true
        popupController?.setViewVisibility(R.id.pay_popup_progress_bar, View.GONE)
        popupController?.setViewVisibility(R.id.popup_close_btn, View.VISIBLE)
        dispatchPendingRoute()
        val mainBg = mainActivity.findViewById<View>(R.id.main_activity_bg)
        if (mainBg != null) {
            mainBg.visibility = View.GONE
        }
    }

    /**
     * Public, so it can be called again to re-read the launching intent.
     */
    fun readLaunchModel() {
        launchModel = mainActivity.intent.getParcelableExtra("url")
    }

    /**
     * While the popup is showing, the page is reloaded at once without asking H5. Otherwise the
     * "newH5Version" JS handler is called, and a reply of 1 or "1" reloads; null, "0" or anything
     * else does nothing. With no WebView nothing happens.
     */
    private fun checkH5Version() {
        // 询问H5是否有新版本
        if (popupController?.isShowing == true) {
            mainActivity.loadPage()
            return
        }
        val webView = mainActivity.webView
        webView?.callHandler(
            "newH5Version", null,
            object : WVJBWebView.WVJBResponseCallback<Any> {
                override fun onResult(data: Any?) {
                    LogUtils.eTag("newH5Version", data)
                    if (data != null && (data == successCode || data == "1")) {
                        mainActivity.loadPage()
                    }
                }
            })
    }

    private fun initBackgroundServices() {
        ThreadUtils.runInBackground(Runnable {
            subscribeEvents()
            MainActivityUtils.attachActivity(mainActivity)
            MainActivityUtils.refreshBindingState()
            Config.DEBUG = true
        })
    }

    /**
     * decorView.post puts this work on the main queue behind the current create work. The location
     * service and startDelayedTasks then wait a further 3000 ms on delayedTaskHandler, so destroy
     * can cancel them.
     */
    private fun initJPush() {
        mainActivity.window.decorView.post {
            Timber.d("getWindow().getDecorView()")
            JPushInterface.setDebugMode(true)
            JPushInterface.init(mainActivity.applicationContext)
            WeChatPayHelper.registerWeChat(mainActivity)
            delayedTaskHandler.postDelayed({
                LocationServiceManager.startLocationService(mainActivity)
                mainActivity.startDelayedTasks(mainActivity)
            }, 3000)
        }
    }

    /**
     * Example: a stored {"route":"order","params":{"id":5}} saves routeParams as {"id":5} and
     * evaluates javascript:window.location.hash="order". JSON.toJSONString quotes and escapes the
     * route into a JS string literal. With no params, routeParams is cleared to an empty string;
     * with an empty route, routeParams is still written but no script runs.
     */
    private fun dispatchPendingRoute() {
        // 读取待处理的路由信息，设置到H5页面的hash
        val dismissPageTask = getPendingRoute()
        if (!TextUtils.isEmpty(dismissPageTask)) {
            val jsonObject = JSON.parseObject(dismissPageTask)
            val route = jsonObject.getString("route")
            val childParams = jsonObject.getJSONObject("params")
            if (childParams == null) {
                SpUtil.putStringToAppContext("routeParams", "")
            } else {
                SpUtil.putStringToAppContext("routeParams", childParams.toJSONString())
            }

            Timber.d("route: %s, childParams: %s", route, childParams)

            if (!TextUtils.isEmpty(route)) {
                val webView = mainActivity.webView
                webView?.evaluateJavascript(
                    "javascript:window.location.hash=${JSON.toJSONString(route)}",
                    NoOpValueCallback
                )
            }
        }
    }

    /**
     * Routes RxBus events by type: NameBean sets the WebView URL, JsonBean pushes one message to
     * JS, and NotificationListBean pushes a list. PlaceholderBean events are consumed and ignored.
     */
    private fun subscribeEvents() {
        innerPageDisposable = RxBus.getInstance().subscribe(NameBean::class.java, Consumer { name ->
            MainActivityUtils.setWebViewUrl(mainActivity, name.name)
        })
        notificationDisposable = RxBus.getInstance().subscribe(JsonBean::class.java, Consumer { json ->
            MainActivityUtils.pushMessageToJs(mainActivity, json.json)
        })
        notificationClickDisposable =
            RxBus.getInstance().subscribe(NotificationListBean::class.java, Consumer { notification ->
                MainActivityUtils.pushMessagesToJs(mainActivity, notification.notifications)
            })
        webEventDisposable =
            RxBus.getInstance().subscribe(PlaceholderBean::class.java, NoOpEventConsumer)
    }

    /**
     * Every receiver is registered with RECEIVER_NOT_EXPORTED, so only broadcasts from this app
     * reach them.
     */
    private fun registerReceivers() {
        val hotUpdateFilter = IntentFilter()
        hotUpdateFilter.addAction("ACTION_FINISH")
        ContextCompat.registerReceiver(mainActivity, hotUpdateReceiver, hotUpdateFilter, ContextCompat.RECEIVER_NOT_EXPORTED)

        val adJumpFilter = IntentFilter()
        adJumpFilter.addAction("AD_JUMP_ACTION")
        ContextCompat.registerReceiver(mainActivity, adJumpReceiver, adJumpFilter, ContextCompat.RECEIVER_NOT_EXPORTED)

        val updateFilter = IntentFilter()
        updateFilter.addAction("HOT_UPDATE_FAIL")
        updateFilter.addAction("HOT_UPDATE_SUCCESS")
        updateFilter.addAction("NO_UPDATE")
        ContextCompat.registerReceiver(mainActivity, hotUpdateResultReceiver, updateFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * An exception at any step skips every remaining step, including attaching the
     * JsWebViewClient, so onReady would then never be called.
     */
    private fun configureWebView() {
        try {
            val webView = mainActivity.webView
            val cachePath = CacheUtils.getCacheDirPath(mainActivity)
            val settings: WebSettings? = webView?.getSettings()
            if (settings != null) {
                settings.setDomStorageEnabled(true) // 设置适应Html5的一些方法
                settings.setAppCacheEnabled(true)
                // 8 * 1024 * 1024 = 8388608 bytes of app cache.
                settings.setAppCacheMaxSize(8 * 1024 * 1024)
                settings.setAppCachePath(cachePath)
                settings.setAllowFileAccess(true)
                settings.setAllowFileAccessFromFileURLs(false)
                settings.setAllowContentAccess(true)
                settings.setAllowUniversalAccessFromFileURLs(false)
                settings.setJavaScriptEnabled(true)
                settings.setSavePassword(false)
                settings.setSaveFormData(false)
                val ua = settings.getUserAgentString()
                // Appends " ministop_app" to whatever user agent the WebView reports.
                settings.setUserAgentString(ua + " ministop_app")
                settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
            }

            WebView.setWebContentsDebuggingEnabled(true)
            NetworkUtils.getNetworkType()

            // Chosen once at create: while offline the page is served only from the local cache,
            // even if the network returns later in the session.
            if (mainActivity.isNetworkConnected()) { // 根据网路状况选择缓存方式
                settings?.setCacheMode(WebSettings.LOAD_DEFAULT) // 默认缓存使用模式
            } else {
                settings?.setCacheMode(WebSettings.LOAD_CACHE_ONLY) // 没网络时只从本地缓存中读取
            }

            val webClient =
                JsWebViewClient(mainActivity.getWebContext(), launchModel, webView)
            webClient.setPageFinishListener(this)
            webView?.setWebViewClient(webClient)
        } catch (e: Exception) {
            // WebView初始化失败时忽略
        }
    }

    /**
     * Discards the result of the hash-setting script.
     */
    private object NoOpValueCallback : ValueCallback<String?> {
        override fun onReceiveValue(value: String?) {
            // no-op
        }
    }

    /**
     * Keeps a live PlaceholderBean subscription whose events are dropped.
     */
    private object NoOpEventConsumer : Consumer<PlaceholderBean> {
        override fun accept(placeholder: PlaceholderBean) = Unit
    }

    /**
     * Acts only on ACTION_FINISH. It dispatches by downloaded file name to one of two background
     * patch tasks, and any other file name is ignored.
     */
    private class HotUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null || "ACTION_FINISH" != intent.action) return
            val acceptedFileInfo = intent.getSerializableExtra("fileInfo") as FileInfo
            val fileName = acceptedFileInfo.fileName
            Timber.d("HotUpdate: fileName: %s", fileName)
            when (fileName) {
                HotUpdate.dataFileName ->
                    ThreadUtils.runInBackground(ApplyPatchToCacheTask(acceptedFileInfo))

                HotUpdate.patchFileName ->
                    ThreadUtils.runInBackground(ApplyPatchInPlaceTask(acceptedFileInfo))
            }
        }

        /**
         * Runs off the main thread so patching does not block the receiver.
         */
        private class ApplyPatchToCacheTask(private val fileInfo: FileInfo) : Runnable {
            override fun run() = HotUpdatePatcher.applyPatchToCache(fileInfo)
        }

        private class ApplyPatchInPlaceTask(private val fileInfo: FileInfo?) : Runnable {
            override fun run() = HotUpdatePatcher.applyPatchInPlace(fileInfo)
        }
    }
}
