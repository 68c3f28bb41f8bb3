package cn.com.lorlatra.api.params

import cn.com.lorlatra.application.Yoren
import cn.com.lorlatra.config.AppConfig
import cn.com.lorlatra.helper.SpUtil
import cn.com.lorlatra.support.HotUpdate
import cn.com.lorlatra.support.RegionUtils
import com.blankj.utilcode.util.AppUtils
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

    private fun appVersion(): String = AppUtils.getAppVersionName()

    /** The stored device id; read (and stored) from the device the first time. */
    private fun deviceId(): String {
        val stored = SpUtil.getStringFromAppContext("deviceId")
        if (!stored.isNullOrEmpty()) {
            return stored
        }
        return HotUpdate.readDeviceId(Yoren.context) ?: ""
    }

    private fun regionBlockCode(): String = RegionUtils.getRegionBlockCode() ?: ""
}
