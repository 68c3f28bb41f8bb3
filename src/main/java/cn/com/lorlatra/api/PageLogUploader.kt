/*
 * Sends the visited route as the url parameter, together with SHA1Helper's common parameters, to
 * the access server's page log endpoint. It logs the reply message and reports any failure, and
 * getInstance returns one shared instance.
 */
package cn.com.lorlatra.api

import cn.com.lorlatra.api.params.SHA1Helper
import cn.com.lorlatra.application.Yoren
import cn.com.lorlatra.jni.JniUtils
import io.reactivex.functions.Consumer
import timber.log.Timber

/**
 * 描述：页面访问日志上传
 */
class PageLogUploader : RetryingTransformer() {

    private fun buildParams(url: String): MutableMap<String, String> {
        val params = SHA1Helper.getCommonParams()
        params["url"] = url
        return params
    }

    fun upload(route: String) {
        val params = buildParams(route)
        val accessApiUrl = JniUtils.getAccessUrl()
        ApiClient.getService(accessApiUrl)
                .uploadPageLog(params)
                .compose(retryOnBackground())
                //上传结果处理器
                .subscribe(Consumer { result ->
                    Timber.d("uploadBannerLog/result: ${result.message}")
                }, Consumer {
                    // Errors reaching here are wrapped in an Exception and reported; nothing is
                    // queued for resending.
                    reportException(Yoren.context, java.lang.Exception(it))
                })
    }

    companion object {

        private val instance = PageLogUploader()

        fun getInstance() = instance
    }

}
