/*
 * Fetches the current user's group from the service at JniUtils.getBaseUrl(), sending the stored
 * token and the common parameters from SHA1Helper. A response whose code is 302 calls the
 * registered LoginExpiredListener, and a failed request is reported through reportException with
 * the application context. Callers share the one instance returned by getInstance().
 */
package cn.com.lorlatra.api

import cn.com.lorlatra.api.params.SHA1Helper
import cn.com.lorlatra.application.Yoren
import cn.com.lorlatra.model.UserGroupModel
import cn.com.lorlatra.support.UserInfoHelper
import cn.com.lorlatra.jni.JniUtils
import io.reactivex.functions.Consumer
import timber.log.Timber

class UserGroupManager : BaseApi() {

    interface LoginExpiredListener {
        fun onLoginExpired()
    }

    private var tokenListener: LoginExpiredListener? = null

    /**
     * Only one listener is held, and each call replaces the previous one; with none set, a 302
     * response is only logged.
     */
    fun setTokenListener(listener: LoginExpiredListener) {
        tokenListener = listener
    }

    companion object {
        private val INSTANCE = UserGroupManager()

        fun getInstance(): UserGroupManager {
            return INSTANCE
        }
    }

    fun requestUserGroup() {
        val service = ApiClient.createService(JniUtils.getBaseUrl())
        val token = UserInfoHelper.getToken()
        service.fetchUserGroup(token, getCommonParams())
                .compose(retryOnMainThread())
                .subscribe(Consumer<UserGroupModel> {
                    val code = it.code
                    Timber.d("userGroupModel: %s  %s", it.code, it.message)
                    // 302: the login token is no longer valid
                    if (code == 302) {
                        tokenListener?.onLoginExpired()
                    }
                }, Consumer<Throwable> {
                    // The Throwable is wrapped in an Exception before it is reported.
                    reportException(Yoren.appContext(), Exception(it))
                })
    }

    private fun getCommonParams() : Map<String, String> {
        return SHA1Helper.getCommonParams()
    }


}
