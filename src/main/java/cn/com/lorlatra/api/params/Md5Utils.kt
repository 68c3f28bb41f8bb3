package cn.com.lorlatra.api.params

object Md5Utils {

    /** Lower-case hex MD5 of the UTF-8 bytes of [text]. */
    @JvmStatic
    fun md5(text: String): String = RequestSigner.hexDigest("MD5", text)
}
