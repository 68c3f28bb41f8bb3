/*
 * Supplies the handler for Flowable.retryWhen. Each upstream error either becomes a timer that
 * resubscribes the source after retryDelayMillis or, past maxRetries, is passed on as the error.
 */
package cn.com.lorlatra.api

import io.reactivex.Flowable
import io.reactivex.functions.Function
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * 描述：定时重试
 */
class RetryWithDelay(
        //最大重试次数
        private val maxRetries: Int,
        //重试间隔时间（毫秒数）
        private val retryDelayMillis: Long
) : Function<Flowable<out Throwable>, Flowable<*>> {

    //当前重试次数
    private var retryCount: Int = 0

    @Throws(Exception::class)
    override fun apply(attempts: Flowable<out Throwable>): Flowable<*> {
        return attempts.flatMap(object : Function<Throwable, Flowable<*>> {
            @Throws(Exception::class)
            override fun apply(throwable: Throwable): Flowable<*> {
                // The counter lives on the instance and is never reset, so it spans every
                // subscription that shares this object. Example: with maxRetries 2, errors one and
                // two are retried and the third is emitted.
                if (++retryCount <= maxRetries) {
                    //延迟后重新订阅原始的Flowable
                    Timber.d("get error, it will try after %s,  millisecond, retry count %s ", retryDelayMillis, retryCount)
                    return Flowable.timer(retryDelayMillis, TimeUnit.MILLISECONDS)
                }
                return Flowable.error<Any>(throwable)
            }
        })
    }

}
