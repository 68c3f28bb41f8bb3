/*
 * Returns a context whose configuration is reset to defaults. On Android N and later a new derived
 * context is returned. Older versions overwrite the given context's resources in place and return
 * that same context. A null context gives null.
 */
package cn.com.lorlatra.helper

import android.content.Context
import android.content.res.Configuration
import android.os.Build

object ConfigurationUtils {
    @JvmStatic
    fun applyDefaultConfiguration(context: Context?): Context? {
        val configuration = Configuration()
        configuration.setToDefaults()

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context?.createConfigurationContext(configuration)
        } else {
            context?.run {
                resources?.run {
                    updateConfiguration(configuration, displayMetrics)
                }
            }
            return context
        }
    }
}
