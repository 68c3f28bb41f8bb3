package cn.com.lorlatra.jni

import cn.com.lorlatra.config.AppConfig

/**
 * The server addresses that the native library used to give. The native part is not available,
 * so the answers come from AppConfig (the one `server_url` setting).
 */
object JniUtils {

    /** Base URL of the app server (device bind/init, user group). */
    @JvmStatic
    fun getBaseUrl(): String = AppConfig.getAppServerUrl()

    /** Base URL of the access server (location and page log uploads). */
    @JvmStatic
    fun getAccessUrl(): String = AppConfig.getAccessApiUrl()
}
