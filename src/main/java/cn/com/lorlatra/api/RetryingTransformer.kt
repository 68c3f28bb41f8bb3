package cn.com.lorlatra.api

import android.content.Context
import cn.com.pgy.bases.BaseHelper
import io.reactivex.FlowableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Base of the request classes: runs a request on the io scheduler and retries a failed one
 * MAX_RETRIES times, RETRY_DELAY_MILLIS apart, before the error reaches the subscriber.
 */
open class RetryingTransformer {

    /** Request and results on the io scheduler. */
    fun <T> retryOnBackground(): FlowableTransformer<T, T> = FlowableTransformer { upstream ->
        upstream.subscribeOn(Schedulers.io())
                .retryWhen(RetryWithDelay(MAX_RETRIES, RETRY_DELAY_MILLIS))
    }

    /** Request on the io scheduler, results on the main thread. */
    fun <T> retryOnMainThread(): FlowableTransformer<T, T> = FlowableTransformer { upstream ->
        upstream.subscribeOn(Schedulers.io())
                .retryWhen(RetryWithDelay(MAX_RETRIES, RETRY_DELAY_MILLIS))
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun reportException(context: Context?, e: Exception) {
        BaseHelper.reportStaticException(context, e)
    }

    companion object {
        const val MAX_RETRIES = 3
        const val RETRY_DELAY_MILLIS = 3000L
    }
}
