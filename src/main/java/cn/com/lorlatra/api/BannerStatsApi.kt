/*
 * Uploads one banner statistics event. buildBannerParams adds the bean's statType, bannerId, route
 * and type to the common parameters, and uploadBannerLog posts them to the access API URL. The
 * shared result consumer logs the server's message, and errors are reported.
 */
package cn.com.lorlatra.api

import cn.com.lorlatra.api.banner.BannerLogBean
import cn.com.lorlatra.api.params.RequestSigner
import cn.com.lorlatra.application.Yoren
import cn.com.lorlatra.config.AppConfig
import cn.com.lorlatra.model.CommonRequestModel
import io.reactivex.functions.Consumer
import timber.log.Timber

class BannerStatsApi : RetryingTransformer() {
    private val devBaseUrl get() = AppConfig.getAccessApiUrl()
    private val baseUrl get() = AppConfig.getAccessApiUrl()

    private fun buildBannerParams(bannerBean: BannerLogBean): Map<String, String> {
        val params = RequestSigner.buildCommonParamsMap()
        params["statType"] = bannerBean.statType
        params["bannerId"] = bannerBean.bannerId
        params["route"] = bannerBean.route
        params["type"] = bannerBean.type
        return params
    }

    fun uploadBannerLog(bannerBean: BannerLogBean) {
        val params = buildBannerParams(bannerBean)

        ApiClient.getInstance()
            .getService(AppConfig.getAccessApiUrl())
            .uploadBannerLog(params)
            .compose(retryOnBackground())
            .subscribe(
                BannerLogResultConsumer.instance,
                Consumer  { reportException(Yoren.getInstance(), Exception(it)) });
    }

    /**
     * True when the app's package name contains ".dev"; the !! throws if Yoren.getInstance()
     * returns null.
     */
    fun isDevPackage(): Boolean {
        val context = Yoren.getInstance()
        return context!!.packageName.contains(".dev")
    }

    /**
     * The private constructor leaves instance as the only object; it logs the message whatever the
     * result code is.
     */
    class BannerLogResultConsumer private constructor() : Consumer<CommonRequestModel> {

        @Throws(Exception::class)
        override fun accept(model: CommonRequestModel) {
            Timber.d("uploadBannerLog/result: " + model.message)
        }
        companion object {
            val instance = BannerLogResultConsumer()
        }
    }

    companion object {
        val instance = BannerStatsApi()
    }
}
