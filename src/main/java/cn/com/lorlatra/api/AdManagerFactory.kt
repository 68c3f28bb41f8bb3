package cn.com.lorlatra.api

/**
 * Reaches the one AdManager.
 */
object AdManagerFactory {

    @JvmStatic
    fun getInstance(): AdManager = AdManager.instance
}
