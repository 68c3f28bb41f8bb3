/*
 * Asks the server for the current H5 page address and online flag, and stores them in shared
 * preferences under AppVersionKeys keys. checkH5Url builds the request and picks the endpoint from
 * the package name, and H5UrlResultConsumer writes the answer.
 */
package cn.com.lorlatra.api

import cn.com.lorlatra.api.params.RequestSigner
import cn.com.lorlatra.application.Yoren
import cn.com.lorlatra.bridge.AppVersionKeys
import cn.com.lorlatra.config.AppConfig
import cn.com.lorlatra.helper.SpUtil
import cn.com.lorlatra.model.CheckH5Model
import io.reactivex.functions.Consumer
import timber.log.Timber

class H5UrlChecker : RetryingTransformer() {

    fun checkH5Url() {
        // 获取应用内下文
        val context = Yoren.getInstance()
        val params = RequestSigner.buildCommonParamsMap()
        // The common parameters go out without regionBlockCode.
        if (params.containsKey("regionBlockCode")) {
            params.remove("regionBlockCode")
        }

        val packageName = context?.packageName
        val apiService: ApiRequestsService
        // Only the exact package name "cn.com.lorlatra" uses the gateway URL; any other package
        // goes to the app server URL, and so does a null context, which gives a null name.
        if (packageName == "cn.com.lorlatra") {
            apiService = ApiClient.getInstance().getService(AppConfig.getAppGatewayUrl())
        } else {
            apiService = ApiClient.getInstance().getService(AppConfig.getAppServerUrl())
        }
        apiService.checkH5Url(params)
            .compose(retryOnBackground())
            .subscribe(
                H5UrlResultConsumer(context),
                Consumer { reportException(context, Exception(it)) });
    }

    /**
     * Keeps the context captured when checkH5Url ran and uses it for every SpUtil.put.
     */
    class H5UrlResultConsumer internal constructor(private val yoren: Yoren?) : Consumer<CheckH5Model> {

        @Throws(Exception::class)
        override fun accept(checkH5Model: CheckH5Model) {
            Timber.d(checkH5Model.message)
            // On a non-zero code nothing is written, so the values saved by an earlier check stay
            // in place.
            if (checkH5Model.code == 0) {
                val htmlFileUrl = checkH5Model.data.htmlFileUrl
                val online = checkH5Model.data.online
                SpUtil.put(yoren, AppVersionKeys.remoteUrlKey, htmlFileUrl)
                SpUtil.put(yoren, AppVersionKeys.appVersionOnlineKey, online)
                Timber.d("url: %s", htmlFileUrl)
                Timber.d("online: %s, context: %s", online, yoren)
            }
        }
    }

    companion object {
        val instance = H5UrlChecker()
    }
}
