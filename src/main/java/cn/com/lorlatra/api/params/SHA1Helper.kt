package cn.com.lorlatra.api.params

object SHA1Helper {

    /** The signed common request parameters (see RequestSigner). */
    @JvmStatic
    fun getCommonParams(): MutableMap<String, String> = RequestSigner.buildCommonParamsMap()
}
