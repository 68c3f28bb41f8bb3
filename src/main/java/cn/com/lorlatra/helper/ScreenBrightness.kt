/*
 * Top-level brightness functions. One sets a per-window override on an activity. The other two
 * read the system-wide brightness mode and level, report read failures through BaseHelper, and
 * then return false or 0.
 */
package cn.com.lorlatra.helper

import android.app.Activity

import cn.com.pgy.bases.BaseHelper
import cn.com.lorlatra.application.Yoren

/*
 * 屏幕亮度
 */

fun setScreenBrightness(activity: Activity, screenBrightness: Float) {
    // 取得窗口属性
    val lp = activity.window.attributes
    lp.screenBrightness = screenBrightness
    // The attributes must be assigned back to the window for the new brightness to take effect.
    // The value is a fraction from 0 to 1, unlike the integer system level read by
    // getScreenBrightness.
    activity.window.attributes = lp
}

/**
 * 判断系统是否是自动调节亮度状态
 *
 * @return true自动, false手动
 */
fun isAutoBrightnessEnabled(activity: Activity): Boolean {
    var mode = false
    try {
        mode = android.provider.Settings.System.getInt(activity.contentResolver,
                android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE) == android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC

    } catch (e: Exception) {
        BaseHelper.reportStaticException(Yoren.instance(), e)
    }
    return mode
}


/**
 * 获得当前的屏幕亮度
 */
fun getScreenBrightness(activity: Activity): Int {
    // 获取屏幕的亮度
    val contentResolver = activity.contentResolver
    var defVal = 0
    try {
        defVal = android.provider.Settings.System.getInt(contentResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS)

    } catch (e: Exception) {
        BaseHelper.reportStaticException(Yoren.instance(), e)
    }

    return defVal
}
