/*
 * Resolves a color resource ID to its color value through the resources of Yoren.instance().
 */
package cn.com.lorlatra.helper

import cn.com.lorlatra.application.Yoren

class ColorUtils {

    companion object ColorLookup {
        fun getColorValue(color:Int):Int= Yoren.instance().resources.getColor(color)
    }
}
