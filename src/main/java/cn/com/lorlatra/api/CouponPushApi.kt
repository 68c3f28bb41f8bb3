/*
 * Requests a coupon push for a shop and region. buildCouponParams extends the common parameters
 * with regionBlockCode, shopId and a derived accessToken. getCouponPush sends these with the user
 * token to the app server URL, and only the reply's message is logged.
 */
package cn.com.lorlatra.api

import cn.com.lorlatra.api.params.Md5Utils
import cn.com.lorlatra.api.params.RequestSigner
import cn.com.lorlatra.application.Yoren
import cn.com.lorlatra.config.AppConfig
import cn.com.lorlatra.model.CommonRequestModel
import cn.com.lorlatra.support.UserInfoHelper
import io.reactivex.functions.Consumer
import timber.log.Timber

class CouponPushApi : RetryingTransformer() {
    /**
     * Read once, when the object is built; the companion instance is built on first use of the
     * class.
     */
    private val secondaryKey = AppConfig.getSecondaryKey()

    private fun buildCouponParams(shopId: String, regionBlockCode: String): Map<String, String> {
        val params = RequestSigner.buildCommonParamsMap()
        params["regionBlockCode"] = regionBlockCode
        params["shopId"] = shopId
        val token = UserInfoHelper.getToken()
        // The hash input is secondaryKey, then token, then shopId, joined with no separator; for
        // token "t" and shopId "7" the string ends in "t7", and any change of order gives a
        // different accessToken.
        val rawString = secondaryKey + token + shopId
        val accessToken = Md5Utils.md5(rawString)
        params["accessToken"] = accessToken
        return params
    }

    fun getCouponPush(shopId: String, regionBlockCode: String) {
        ApiClient.getInstance().getService(AppConfig.getAppServerUrl())
            .getCouponPush(UserInfoHelper.getToken(), buildCouponParams(shopId, regionBlockCode))
            .compose(retryOnBackground())
            .subscribe(
                CouponPushResultConsumer.instance,
                Consumer  { reportException(Yoren.getInstance(), Exception(it)) });
    }

    /**
     * The private constructor allows only the shared instance; it logs the message and ignores the
     * code.
     */
    class CouponPushResultConsumer private constructor() : Consumer<CommonRequestModel> {

        @Throws(Exception::class)
        override fun accept(model: CommonRequestModel) {
            Timber.d("请求优惠券结果： %s", model.message)
        }

        companion object {
            val instance = CouponPushResultConsumer()
        }
    }

    companion object {
        val instance = CouponPushApi()
    }
}
