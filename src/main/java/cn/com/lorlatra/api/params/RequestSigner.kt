package cn.com.lorlatra.api.params

import cn.com.lorlatra.application.Yoren
import cn.com.lorlatra.config.AppConfig
import cn.com.lorlatra.helper.SpUtil
import cn.com.lorlatra.support.HotUpdate
import cn.com.lorlatra.support.RegionUtils
import java.security.MessageDigest
import java.util.TreeMap

/**
 * Builds the common request parameters and their signature.
 *
 * Common parameters: `appVersion`, `platform` ("android"), `deviceId`, `timestamp` (millis) and,
 * when one is known, `regionBlockCode`. `sign` is the SHA-1 hex of the sorted `key=value` pairs of
 * those parameters joined by "&", followed by "&key=" and AppConfig.getSecondaryKey().
 */
object RequestSigner {

    const val SIGN = "sign"

    /** The common parameters plus `sign`, in a new mutable map. */
    @JvmStatic
    fun buildCommonParamsMap(): MutableMap<String, String> {
        val params = HashMap<String, String>()
        params["appVersion"] = appVersion()
        params["platform"] = "android"
        params["deviceId"] = deviceId()
        params["timestamp"] = System.currentTimeMillis().toString()
        val regionBlockCode = regionBlockCode()
        if (regionBlockCode.isNotEmpty()) {
            params["regionBlockCode"] = regionBlockCode
        }
        params[SIGN] = sign(params)
        return params
    }

    @JvmStatic
    fun buildCommonParams(): MutableMap<String, String> = buildCommonParamsMap()

    /** SHA-1 over the sorted `key=value` pairs (without `sign`) and the secondary key. */
    @JvmStatic
    fun sign(params: Map<String, String>): String {
        val sorted = TreeMap(params)
        sorted.remove(SIGN)
        val text = StringBuilder()
        for ((key, value) in sorted) {
            text.append(key).append('=').append(value).append('&')
        }
        text.append("key=").append(AppConfig.getSecondaryKey())
        return sha1(text.toString())
    }

    /** Lower-case hex SHA-1 of the UTF-8 bytes of [text]. */
    @JvmStatic
    fun sha1(text: String): String = hexDigest("SHA-1", text)

    /** Lower-case hex digest ([algorithm] "MD5", "SHA-1", ...) of the UTF-8 bytes of [text]. */
    @JvmStatic
    fun hexDigest(algorithm: String, text: String): String {
        val digest = MessageDigest.getInstance(algorithm).digest(text.toByteArray(Charsets.UTF_8))
        val hex = StringBuilder(digest.size * 2)
        for (byte in digest) {
            val v = byte.toInt() and 0xFF
            hex.append(HEX[v ushr 4]).append(HEX[v and 0x0F])
        }
        return hex.toString()
    }

    private val HEX = "0123456789abcdef".toCharArray()

    private fun appVersion(): String = try {
        val context = Yoren.context
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (e: Exception) {
        ""
    }

    /** The stored device id; read (and stored) from the device the first time. */
    private fun deviceId(): String {
        val stored = try {
            SpUtil.getStringFromAppContext("deviceId")
        } catch (e: Exception) {
            null
        }
        if (!stored.isNullOrEmpty()) {
            return stored
        }
        return try {
            HotUpdate.readDeviceId(Yoren.context) ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    private fun regionBlockCode(): String = try {
        RegionUtils.getRegionBlockCode() ?: ""
    } catch (e: Exception) {
        ""
    }
}
