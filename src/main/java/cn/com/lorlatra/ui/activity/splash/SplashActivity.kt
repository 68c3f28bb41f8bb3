/*
 * Runs the launch screen. On create it starts service setup and a background hot-update check,
 * then either opens the welcome guide or loads a splash ad bitmap off the main thread. When a
 * bitmap arrives, it is shown with the bottom logo and a three-second timer hands off to
 * AdActions.skip; when there is none, skip is called at once. Both Rx subscriptions are kept in
 * fields so onDestroy and goToGuide can dispose them, and taps on the image or action view are
 * routed to AdActions.
 */
package cn.com.lorlatra.ui.activity.splash

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import cn.com.lorlatra.R
import cn.com.lorlatra.api.H5UrlChecker
import cn.com.lorlatra.api.DeviceInitManager
import cn.com.lorlatra.api.HotUpdateManager
import cn.com.lorlatra.application.Yoren
import cn.com.lorlatra.db.dbmodel.AdDbModel
import cn.com.lorlatra.helper.AppHelper
import cn.com.lorlatra.helper.SpUtil
import cn.com.lorlatra.helper.StatusBarUtil
import cn.com.lorlatra.support.UserInfoHelper
import cn.com.lorlatra.thread.ThreadUtils
import cn.com.lorlatra.ui.activity.WelcomeGuideActivity
import cn.com.lorlatra.ui.activity.main.MainActivity

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit
import timber.log.Timber


class SplashActivity : Activity(), View.OnClickListener {

    /**
     * Ad passed to AdActions.click when the splash image is tapped; while it is null, taps on the
     * image do nothing.
     */
    var ad: AdDbModel? = null
    /**
     * Held so a pending jump timer can be cancelled when the activity is destroyed or leaves for
     * the guide.
     */
    private var timerDisposable: Disposable? = null
    private var imageDisposable: Disposable? = null

    val pageName: String
        get() = "广告页"

    /**
     * Set in onCreate; each debug log reports the milliseconds elapsed since this moment.
     */
    private var startTime: Long = 0L

    /**
     * Runs AppHelper.loadSplashAd on the ThreadUtils pool and turns a null bitmap into an error,
     * so the error branch covers a missing ad as well as a thrown failure.
     */
    private fun loadSplashImage() {
        imageDisposable = Flowable.create(FlowableOnSubscribe<Bitmap> {
            Timber.d("功能测试7: %s", System.currentTimeMillis() - startTime)
            val bitmap = AppHelper.loadSplashAd(this@SplashActivity)
            Timber.d("功能测试8: %s", System.currentTimeMillis() - startTime)

            if (bitmap != null) {
                it.onNext(bitmap)
            } else {
                it.onError(Throwable("没有广告……"))
            }
            Timber.d("功能测试9: %s", System.currentTimeMillis() - startTime)

        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.from(ThreadUtils.getThreadPool()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ bitmap ->
                    findViewById<ImageView>(R.id.iv_splash).setImageBitmap(bitmap)
                    findViewById<ImageView>(R.id.iv_splash).setVisibility(View.VISIBLE)
                    findViewById<RelativeLayout>(R.id.bottom_logo_lay).setVisibility(View.VISIBLE)

                    // The auto-advance starts only after the image is visible, so it stays on
                    // screen for three seconds.
                    scheduleJump(3)
                }) {
                    Timber.d("功能测试6: %s", System.currentTimeMillis() - startTime)
                    // With no image to show, the screen moves on without waiting.
                    AdActions.skip(this@SplashActivity)
                }
    }

    fun startSplash() {
        loadSplashImage()

    }

    /**
     * Disposing stops a pending timer and the image load, so neither calls back into a finished
     * activity.
     */
    fun disposeSubscriptions() {
        AppHelper.disposeQuietly(timerDisposable)
        AppHelper.disposeQuietly(imageDisposable)
    }

    override fun onClick(v: View) {
        when (v.getId()) {
            R.id.iv_splash -> {
                // Copied to a local so the null check smart-casts, because ad is a mutable
                // property.
                val currentAd = ad
                if (currentAd != null) {
                    AdActions.click(this@SplashActivity, currentAd)
                }
            }
            R.id.tv_action -> AdActions.skip(this@SplashActivity)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        findViewById<View>(R.id.iv_splash).setOnClickListener(this)
        findViewById<View>(R.id.tv_action).setOnClickListener(this)
        StatusBarUtil.applyLightStatusBar(this)
        startTime = System.currentTimeMillis()
        Timber.d("功能测试1： %s", startTime)
        initServices()

        startHotUpdateCheck()

        // 判断是否首次进入，首次进入则启动向导页
        val isNotFirstEnter = SpUtil.getBoolean(this, "hot_update_is_not_first_open")
        if (!isNotFirstEnter) {
            goToGuide()
        } else {
            startSplash()
        }
    }

    override fun onDestroy() {
        disposeSubscriptions()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Disable back pressed in splash activity.
    }

    private fun scheduleJump(delay: Long) {
        // Flowable.timer emits on RxJava's computation scheduler, so the result is moved to the
        // main thread before AdActions.skip runs.
        timerDisposable = Flowable.timer(delay, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { AdActions.skip(this@SplashActivity) }
    }

    private fun initServices() {
        H5UrlChecker.instance.checkH5Url()
        // Push registration runs when a token exists or when BIND_STATUS is false (also false when
        // unset). For example, an empty token with BIND_STATUS true skips registration.
        if (!TextUtils.isEmpty(UserInfoHelper.getToken()) || !SpUtil.getBooleanWithDefault(Yoren.getAppContext(), "BIND_STATUS", false)) {
            DeviceInitManager.getInstance().registerPush()
        }
    }

    fun goToMain() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    fun goToGuide() {
        // Cancels any subscriptions before leaving, though on the first-launch path none have been
        // started yet.
        disposeSubscriptions()
        startActivity(Intent(this, WelcomeGuideActivity::class.java))
        finish()
    }

    /**
     * Passed to ThreadUtils.runInBackground, so both manager calls stay off the main thread;
     * resetRequesting always runs before checkForUpdate.
     */
    private object HotUpdateCheckRunnable : Runnable {
        override fun run() {
            HotUpdateManager.getInstance().resetRequesting()
            HotUpdateManager.getInstance().checkForUpdate()
        }
    }

    private fun startHotUpdateCheck() {
        ThreadUtils.runInBackground(HotUpdateCheckRunnable)
    }


}
