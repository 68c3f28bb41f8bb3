package cn.com.lorlatra.ui.activity.splash

import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import cn.com.lorlatra.db.dbmodel.AdDbModel
import cn.com.lorlatra.helper.SpUtil
import cn.com.lorlatra.helper.WebBrowserIntents
import cn.com.lorlatra.model.JPushLaunchModel
import cn.com.lorlatra.ui.activity.main.MainActivity

/**
 * 启动广告页的两个出口：跳过（或倒计时结束）与点击广告。
 */
object AdActions {

    /**
     * Leaves the splash for the guide on a first launch, otherwise for the main page. Called at
     * most once per splash: the timer and image load are disposed first.
     */
    fun skip(activity: SplashActivity) {
        if (activity.isFinishing) return
        activity.disposeSubscriptions()
        if (!SpUtil.getBoolean(activity, "hot_update_is_not_first_open")) {
            activity.goToGuide()
        } else {
            activity.goToMain()
        }
    }

    /**
     * Opens the ad's redirectUrl the way PayPopupDialog does for banners: redirectType 0 loads it
     * in the main page once it is ready, 1 in the in-app browser and 2 in an outside app, each
     * over the main page so back returns there. An ad without a target does nothing.
     */
    fun click(activity: SplashActivity, ad: AdDbModel) {
        val redirectUrl = ad.redirectUrl
        if (activity.isFinishing || TextUtils.isEmpty(redirectUrl)) return
        activity.disposeSubscriptions()
        val mainIntent = Intent(activity, MainActivity::class.java)
        when (ad.redirectType) {
            0 -> {
                mainIntent.putExtra("url", JPushLaunchModel().apply { url = redirectUrl })
                activity.startActivity(mainIntent)
            }
            1 -> activity.startActivities(arrayOf(mainIntent, WebBrowserIntents.createIntent(activity, "", redirectUrl)))
            2 -> activity.startActivities(arrayOf(mainIntent, Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl))))
            else -> activity.startActivity(mainIntent)
        }
        activity.finish()
    }
}
