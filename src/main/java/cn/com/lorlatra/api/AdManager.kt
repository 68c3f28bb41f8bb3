/*
 * Fetches ad lists from the app API, stores them through AdDao and caches ad images on disk.
 * fetchAds chains two requestAds calls, "start" first and then "card". Each request retries with a
 * delay, stamps every ad with the region block code and saves the list. Only the "start" request
 * passes downloadNow, so only its images are queued for downloadImages, which writes each missing
 * image through downloadFile. The listener, held on the shared instance, hears about card results
 * on the main thread.
 */
package cn.com.lorlatra.api

import cn.com.lorlatra.api.params.RequestSigner
import cn.com.lorlatra.application.Yoren
import cn.com.lorlatra.bridge.CachePaths
import cn.com.lorlatra.config.AppConfig
import cn.com.lorlatra.dao.AdDao
import cn.com.lorlatra.db.dbmodel.AdDbModel
import cn.com.lorlatra.model.AdModel
import cn.com.lorlatra.support.RegionUtils
import cn.com.lorlatra.thread.ThreadUtils
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers
import okio.Okio
import timber.log.Timber
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class AdManager : RetryingTransformer() {

    interface OnAdFetchedListener {
        fun onAdFetched()
    }

    /**
     * Only one listener is kept; a later setAdFetchedListener call replaces the earlier one, and
     * while none is set card results go unannounced.
     */
    private var adFetchedListener: OnAdFetchedListener? = null

    /**
     * The listener is called once for each card response emitted, not on completion, so a failed
     * card request never notifies it; that error goes to the second consumer.
     */
    fun fetchAds() {
        // Splash ads and their images first; a failure there still lets the card ads through.
        requestAds("start", true).ignoreElements().onErrorComplete()
            .andThen(requestAds("card", false))
            .subscribeOn(Schedulers.from(ThreadUtils.getThreadPool()))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                Consumer  {if (adFetchedListener != null) adFetchedListener!!.onAdFetched() },
                Consumer  {reportException(Yoren.getInstance(), Exception(it)) });
    }

    fun setAdFetchedListener(adFetchedListener: OnAdFetchedListener) {
        this.adFetchedListener = adFetchedListener
    }

    /**
     * Saving and downloading run in doOnNext, so they happen on the pool thread before the model
     * is passed downstream; a response with a non-zero code or an empty list passes through and
     * saves nothing.
     */
    private fun requestAds(displayType: String, downloadNow: Boolean): Flowable<AdModel> {
        val service = ApiClient.getInstance().getService(AppConfig.getAppApiUrl())

        return service.getAds(buildParams(displayType))
            .retryWhen(RetryWithDelay(MAX_RETRIES, RETRY_DELAY_MILLIS))
            .subscribeOn(Schedulers.from(ThreadUtils.getThreadPool()))
            .doOnNext { model ->
                if (model.code == 0) {
                    // 使用区域代码作为广告的标题
                    val title = RegionUtils.getRegionBlockCode()
                    val adDao = AdDao.getInstance()
                    val adDbModels = model.data.list

                    if (adDbModels != null && adDbModels.size > 0) {
                        Timber.d("adDbModels： %s", adDbModels.size)
                        for (ad in adDbModels) {
                            ad.title = title
                        }
                        adDao.saveOrUpdateAll(adDbModels)
                        if (downloadNow) {
                            downloadImages(adDbModels)
                        }
                    }
                }
            }
            .doOnError {
                Timber.d(it.toString())
                reportException(Yoren.getInstance(), Exception(it))
            }
    }

    /**
     * Asks for page 1 with up to 1000 ads, and sends as "upDa" the latest "updateDate" value that
     * AdDao reports.
     */
    private fun buildParams(displayType: String): Map<String, String> {
        val params = RequestSigner.buildCommonParams()
        params["displayType"] = displayType
        params["page"] = "1"
        params["pageSize"] = "1000"

        val adDao = AdDao.getInstance()
        params["upDa"] = adDao.getLatestUpdateDate("updateDate")

        return params
    }

    /**
     * Runs as its own subscription, so requestAds does not wait for the images; an ad with id 42
     * is cached at cacheDirPath + "42.jpg", and an existing file is not fetched again.
     */
    private fun downloadImages(adDbModels: List<AdDbModel>) {
        Timber.d("下载图片")
        Flowable.fromIterable(adDbModels)
            .filter(AlwaysTruePredicate.instance)
            .subscribeOn(Schedulers.from(ThreadUtils.getThreadPool()))
            .subscribe(
                Consumer {adDbModel ->
                    val path = CachePaths.cacheDirPath + adDbModel.id + ".jpg"
                    Timber.d("appName: %s", path)
                    val file = File(path)
                    if (!file.exists()) {
                        downloadFile(adDbModel.imagePath, path)
                    }

                },
                Consumer {reportException(Yoren.getInstance(), Exception(it)) });
    }

    /**
     * Copies the body in 1024-byte chunks and logs the running total; size is -1 when the server
     * sends no length. Every exception is reported and swallowed here, so one failed image does
     * not stop the loop over the other ads.
     */
    private fun downloadFile(httpUrl: String, savePath: String) {
        try {
            val url = URL(httpUrl)
            val urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.connectTimeout = 5000
            val size = urlConnection.contentLength
            Timber.d("文件大小： %s", size)
            Timber.d("下载链接： %s", httpUrl)
            val inputStream = urlConnection.inputStream
            val file = File(savePath)
            val bufferedSource = Okio.buffer(Okio.source(inputStream))
            val bytes = ByteArray(1024)
            val bufferedSink = Okio.buffer(Okio.sink(file))
            var length: Int
            var sum = 0
            length = bufferedSource.read(bytes)
            while (length != -1) {
                bufferedSink.write(bytes, 0, length)
                sum += length
                Timber.d("file download: %s ", sum)
                length = bufferedSource.read(bytes)
            }
            bufferedSink.flush()
            bufferedSink.close()
            bufferedSource.close()
            inputStream.close()
        } catch (e: Exception) {
            reportException(Yoren.getInstance(), e)
        }

    }

    /**
     * Lets every ad through; one shared instance serves all calls.
     */
    private class AlwaysTruePredicate : Predicate<AdDbModel> {
        companion object {
            val instance = AdManager.AlwaysTruePredicate()
        }
        override fun test( adDbModel: AdDbModel): Boolean {
            return true
        }
    }

    companion object {
        /**
         * Shared instance that also holds the listener set through setAdFetchedListener.
         */
        val instance = AdManager()
    }
}
