/*
 * Performs the app's startup calls to the base server. initDevice fetches init data, stores the
 * push settings and version config, schedules a version check and may start an ad download.
 * registerPush binds the stored push registration id, plus the user id if there is one, to the
 * device and records the outcome in BIND_STATUS. Database writes are handed to
 * ThreadUtils.runInBackground, and failures go to reportException. One shared instance comes from
 * getInstance, and the init subscription is kept so that release can dispose it.
 */
package cn.com.lorlatra.api

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import cn.com.lorlatra.api.params.SHA1Helper
import cn.com.lorlatra.application.Yoren
import cn.com.lorlatra.dao.PushSettingDao
import cn.com.lorlatra.dao.VersionDao
import cn.com.lorlatra.db.dbmodel.PushSettingDbModel
import cn.com.lorlatra.db.dbmodel.VersionDbModel
import cn.com.lorlatra.helper.AppHelper
import cn.com.lorlatra.helper.SpUtil
import cn.com.lorlatra.jni.JniUtils
import cn.com.lorlatra.store.UserInfoStore
import cn.com.lorlatra.support.RegionUtils
import cn.com.lorlatra.support.UserInfoHelper
import cn.com.lorlatra.support.VersionChecker
import cn.com.lorlatra.thread.ThreadUtils
import cn.jpush.android.api.JPushInterface
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.util.HashMap
import timber.log.Timber

/**
 * 描述：初始化管理器
 */
class DeviceInitManager : RetryingTransformer() {

    /**
     * Set only by initDevice, and each call overwrites it; release disposes whatever it holds.
     */
    private var disposable: Disposable? = null

    /**
     * 保存推送设置项
     */
    private fun saveSettings(settings: List<PushSettingDbModel>) {
        // The table work is handed to ThreadUtils.runInBackground, so this method returns before
        // the old rows are replaced.
        ThreadUtils.runInBackground {
            try {
                val savedSettings = PushSettingDao.getInstance().findAll()
                if (null != savedSettings && savedSettings.size > 0) {
                    Timber.d("setting: %s", savedSettings.size)
                    // Existing rows are cleared first so the table holds only the latest list; an
                    // empty list therefore leaves the table empty.
                    PushSettingDao.getInstance().deleteAll()
                }
                if (settings.isNotEmpty()) {
                    PushSettingDao.getInstance().saveAll(settings)
                }
            } catch (ex: Exception) {
                // Any database failure is reported and swallowed; nothing is rethrown to the
                // caller.
                reportException(Yoren.context, ex)
            }
        }
    }

    /**
     * 开始广告下载
     */
    private fun startAdDownload() {
        Timber.d("开始下载广告")
        AdManagerFactory.getInstance().fetchAds()
    }

    /**
     * 注册推送
     */
    fun registerPush() {
        val deviceStore = UserInfoStore.deviceStore()
        val regId = deviceStore.getString("regId")
        val userStore = UserInfoStore.userStore()
        val userId = userStore.getString("userId")
        Timber.d("userId: %s", userId)
        Timber.d("regId: %s", regId)
        // Binding happens only once a registration id has been stored; with an empty one the
        // method does nothing. userId is sent only when present, and the same regId is set as the
        // push alias with sequence 0.
        if (!TextUtils.isEmpty(regId)) {
            val params = HashMap<String, String>()
            params["deviceNum"] = regId
            if (!TextUtils.isEmpty(userId)) {
                params["userId"] = userId
            }
            bindDevice(params)
            JPushInterface.setAlias(Yoren.context, 0, regId)
        }
    }

    fun release() {
        disposable?.let {
            AppHelper.disposeQuietly(it)
        }
    }

    private fun saveVersion(version: VersionDbModel) {
        // Like saveSettings, this replaces any stored version rows with the single model from the
        // init response, away from the caller's thread.
        ThreadUtils.runInBackground {
            try {
                val savedVersions = VersionDao.getInstance().findAll()
                if (null != savedVersions && savedVersions.size > 0) {
                    VersionDao.getInstance().deleteAll()
                }
                VersionDao.getInstance().saveOrUpdate(version)
                Timber.d("versionModel: %s  %s", version.appAndroidMinVersion, version.appAndroidVersion)
            } catch (ex: Exception) {
                reportException(Yoren.context, ex)
            }
        }
    }

    /**
     * 向服务器报告设备ID
     */
    private fun bindDevice(params: MutableMap<String, String>) {
        val commonParams = SHA1Helper.getCommonParams()
        // The common params are merged into the caller's map, so that map is changed in place, and
        // a common key overwrites a value the caller put there.
        params.putAll(commonParams)
        val appServerUrl = JniUtils.getBaseUrl()
        ApiClient.getService(appServerUrl)
                .bindDevice(params)
                .compose(retryOnBackground())
                //设备绑定结果
                .subscribe(Consumer { requestModel ->
                    val code = requestModel.code
                    Timber.d("deviceBinding: %s  %s", code, requestModel.message)
                    // BIND_STATUS records only the last answer: true for code 0 and false for any
                    // other code, while a failed request leaves it as it was.
                    if (code == 0) {
                        SpUtil.putBoolean(Yoren.context, "BIND_STATUS", true)
                    } else {
                        SpUtil.putBoolean(Yoren.context, "BIND_STATUS", false)
                    }
                }, Consumer {
                    Timber.d("deviceBinding: %s", it)
                    reportException(Yoren.context, java.lang.Exception(it))
                })
    }

    fun initDevice(activity: Activity) {
        val params = SHA1Helper.getCommonParams()
        Timber.d("initDevice $params")
        val appServerUrl = JniUtils.getBaseUrl()
        val service = ApiClient.getService(appServerUrl)
        disposable = service.getInitData(params)
                .compose(retryOnMainThread())
                .subscribe({ initModel ->
                    if (initModel.code == 0) {
                        // Only a code 0 response is stored. The two saves are queued in the
                        // background, and the version check runs on the main looper 1000 ms later
                        // with the activity passed to initDevice.
                        saveSettings(initModel.data.pushSetting)
                        saveVersion(initModel.data.version)
                        Handler(Looper.getMainLooper()).postDelayed({
                            val checker = VersionChecker()
                            checker.checkVersion(activity)
                        }, 1000)
                    }
                    //判断是否需要下载广告
                    if (!TextUtils.isEmpty(RegionUtils.getRegionBlockCode())
                            && !TextUtils.isEmpty(UserInfoHelper.getUserId())) {
                        // The ad fetch depends only on a region block code and a user id being
                        // present, not on the response code, so it also runs when the code is
                        // nonzero.
                        startAdDownload()
                    }
                }, { throwable ->
                    Timber.d("initDevice/throwable $throwable")
                    // On failure nothing is saved and the version check is skipped.
                    reportException(Yoren.context, Exception(throwable))
                })
    }

    /**
     * 使用kotlin的静态类来提供单例
     */
    companion object Instance {

        /**
         * Created eagerly when the companion is initialized; every caller of getInstance shares
         * this object and its disposable.
         */
        private val instance = DeviceInitManager()

        fun getInstance() = instance

    }

}
