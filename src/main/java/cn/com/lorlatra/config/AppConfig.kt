package cn.com.lorlatra.config

import cn.com.lorlatra.application.Yoren
import java.util.Properties

/**
 * Server addresses and keys of the app.
 *
 * There is ONE setting, `server_url`, read from the assets file `server.properties`. The system
 * property `lorlatra.server_url` overrides it (runs and tests point it at a stand-in server).
 * Every base URL below is derived from it.
 */
object AppConfig {

    /** Name of the setting in `server.properties`. */
    const val SERVER_URL_KEY = "server_url"

    /** System property that overrides the assets setting. */
    const val SERVER_URL_PROPERTY = "lorlatra.server_url"

    private const val PROPERTIES_FILE = "server.properties"
    private const val DEFAULT_SERVER_URL = "http://127.0.0.1:8089/"

    /** Signing key of the request parameters (see RequestSigner). */
    private const val SECONDARY_KEY = "lorlatra-secondary-key-01"

    /** Key mixed into the dynamic payment code (see CodeGenerator). */
    private const val DYNAMIC_CODE_KEY = "lorlatra-dynamic-code-key-01"

    /** WeChat open platform app id (placeholder). */
    val wechatAppId = "wx0000000000000000"

    @Volatile
    private var assetServerUrl: String? = null

    /** The server root, always ending with "/". */
    @JvmStatic
    fun getServerUrl(): String {
        val override = System.getProperty(SERVER_URL_PROPERTY)
        if (!override.isNullOrBlank()) {
            return withSlash(override.trim())
        }
        return assetServerUrl ?: readAssetServerUrl()
    }

    @JvmStatic
    fun getAppApiUrl(): String = getServerUrl() + "app/"

    @JvmStatic
    fun getAccessApiUrl(): String = getServerUrl() + "access/"

    @JvmStatic
    fun getAppServerUrl(): String = getServerUrl() + "server/"

    @JvmStatic
    fun getAppGatewayUrl(): String = getServerUrl() + "gateway/"

    @JvmStatic
    fun getSecondaryKey(): String = SECONDARY_KEY

    @JvmStatic
    fun getDynamicCodeKey(): String = DYNAMIC_CODE_KEY

    /**
     * Reads `server_url` from the assets once. When the application context is not ready yet or
     * the file is missing, the default is answered and nothing is cached, so a later call reads
     * the file again.
     */
    @Synchronized
    private fun readAssetServerUrl(): String {
        assetServerUrl?.let { return it }
        try {
            val properties = Properties()
            Yoren.context.assets.open(PROPERTIES_FILE).use { properties.load(it) }
            val url = properties.getProperty(SERVER_URL_KEY)
            if (!url.isNullOrBlank()) {
                val value = withSlash(url.trim())
                assetServerUrl = value
                return value
            }
        } catch (e: Exception) {
            // no context yet or no assets file: fall through to the default
        }
        return DEFAULT_SERVER_URL
    }

    private fun withSlash(url: String): String = if (url.endsWith("/")) url else "$url/"
}
