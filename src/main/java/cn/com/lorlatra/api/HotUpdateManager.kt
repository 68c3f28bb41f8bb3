/*
 * Checks the API server for hot-update resource packages and starts their download. checkForUpdate
 * is gated by an in-flight flag and a 300-second interval kept in SpUtil. It sends the current
 * package version and the MD5 of the kept zip. On codes 21 to 23 it broadcasts HAS_UPDATE, caches
 * the response model and starts DownService with a FileInfo, while code 20 broadcasts NO_UPDATE.
 * Callers must later call resetRequesting, and saveHotUpdateModel to persist the cached model;
 * reportBadNews sends failure reports with the same parameters.
 */
package cn.com.lorlatra.api

import android.content.Intent
import android.text.TextUtils
import cn.com.lorlatra.application.Yoren
import cn.com.lorlatra.dao.HotUpdateDao
import cn.com.lorlatra.db.dbmodel.HotUpdateDbModel
import cn.com.lorlatra.downservice.bean.FileInfo
import cn.com.lorlatra.downservice.service.DownService
import cn.com.lorlatra.helper.AppHelper
import cn.com.lorlatra.helper.SpUtil
import cn.com.lorlatra.support.HotUpdate
import cn.com.lorlatra.thread.ThreadUtils
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.HashMap

/**
 * 描述：热更新管理器
 */
class HotUpdateManager : RetryingTransformer() {

    /**
     * The dev and prod entries both read AppConfig.getAppApiUrl(); which one is used depends on
     * whether the package name contains "dev".
     */
    private val devBaseUrl get() = cn.com.lorlatra.config.AppConfig.getAppApiUrl()
    private val prodBaseUrl get() = cn.com.lorlatra.config.AppConfig.getAppApiUrl()

    //dev的资源包对应版本号
    private val devVersionCode = "20200427162113"
    //prod的资源包对应版本号
    private val prodVersionCode = "20200513165005"

    //当前的热更新对象
    var hotUpdateModel: HotUpdateDbModel? = null
        /**
         * Written only by cacheModel and read by saveHotUpdateModel; it lives only in memory until
         * that save.
         */
        private set
    //请求中
    private var requesting: Boolean = false

    fun checkForUpdate() {
        // Both gates must pass: no request is in flight, and shouldRequest allows one. The time is
        // saved before sending, so another call within 300 seconds is refused even if this request
        // fails.
        if (!requesting && shouldRequest()) {
            requesting = true
            saveRequestTime()
            val deviceId = HotUpdate.readDeviceId(Yoren.context)
            val packageName = Yoren.context.packageName
            val baseUrl = if (packageName.contains("dev")) devBaseUrl else prodBaseUrl
            ApiClient.getService(baseUrl)
                    .fetchHotUpdateInfo(deviceId, buildParams("update"))
                    .compose(retryOnBackground())
                    .subscribe({ hotUpdateDbModel ->
                        when (hotUpdateDbModel.code) {
                            20 -> sendBroadcast(NO_UPDATE)
                            // Any other code is ignored and no broadcast is sent.
                            21, 22, 23 -> handleUpdate(hotUpdateDbModel)
                        }
                    }, { throwable ->
                        reportBadNews("report", "network", "")
                        // The time is saved again on failure, so the next attempt waits a full
                        // interval from the failure.
                        saveRequestTime()
                        reportException(Yoren.context, Exception(throwable))
                    })
        }
    }

    fun resetRequestTime() {
        // Zero makes shouldRequest pass at the next check whatever time has elapsed.
        SpUtil.putLong(Yoren.context, REQUEST_TIME_KEY, 0L)
    }

    fun saveHotUpdateModel() {
        if (null != hotUpdateModel) {
            // The save runs in the background; the cached model carries id 0 from cacheModel,
            // matching the id saveVersion writes.
            ThreadUtils.runInBackground { HotUpdateDao.getInstance().saveOrUpdate(hotUpdateModel) }
        }
    }

    fun resetRequesting() {
        // Within this class only this method clears the in-flight flag, so another check can go
        // out only after a caller invokes it.
        requesting = false
    }

    private fun shouldRequest(): Boolean {
        val now = System.currentTimeMillis()
        val saved = SpUtil.getLong(Yoren.context, REQUEST_TIME_KEY)
        // A saved value of 0 means never requested or reset. Example: saved 200000 ms before now
        // gives 200000 > 300000, which is false, so no request is sent; at 300001 ms the check
        // passes.
        return now - saved > REQUEST_INTERVAL_MILLIS || saved == 0L
    }

    private fun saveRequestTime() {
        SpUtil.putLong(Yoren.context, REQUEST_TIME_KEY, System.currentTimeMillis())
    }

    /**
     * 构建请求参数
     *
     * @param action 1.更新/下载时使用的参数action:update 2.升级失败/下载失败时使用的参数action:report
     */
    private fun buildParams(action: String, errorType: String = "", fileType: String = ""): Map<String, String> {
        val params = HashMap<String, String>()
        //从本地库中查找一条热更新记录(本地记录的版本号和补丁)，总共一条数据
        val model = HotUpdateDao.getInstance().findFirst()
        //是否已检测过内置资源包的版本号
        val checked = SpUtil.getBoolean(Yoren.context, "origin_version_check")
        // The first call ever sends the built-in package version and records it. Later calls send
        // the stored nv, or "0" when no record exists.
        if (!checked) {
            //没有检测过，就使用安装包内置的资源包版本号
            val packageName = Yoren.context.packageName
            val code = if (packageName.contains("dev")) devVersionCode else prodVersionCode
            params["cv"] = code
            //标记为已检测
            SpUtil.putBoolean(Yoren.context, "origin_version_check", true)
            //保存版本号，数据库中始终只保存一个版本号
            saveVersion(code)
        } else {
            //检测过，就使用本地保存的版本号
            if (null != model) {
                params["cv"] = model.nv
            } else {
                params["cv"] = "0"
            }
        }
        //检查本地是否有压缩包
        val file = File(HotUpdate.forKeepDir, HotUpdate.deployZipName)
        // cvmd5 is the MD5 of the kept deploy zip, or "0" when that file is absent.
        params["cvmd5"] = if (file.exists()) HotUpdate.computeMd5(file) else "0"
        //更新/下载 跟 升级失败/下载失败 的参数请不一样，
        // 所以在调用此方法的时候需要把用于上述两种情况的参数传出去
        params["action"] = action
        // error_type and file_type are added only when non-empty, so update requests send neither.
        if (!TextUtils.isEmpty(errorType)) {
            params["error_type"] = errorType
        }
        if (!TextUtils.isEmpty(fileType)) {
            params["file_type"] = fileType
        }
        return params
    }

    private fun sendBroadcast(vararg msg: String) {
        AppHelper.sendBroadcast(*msg)
    }

    fun reportBadNews(action: String, badType: String, fileType: String) {
        val deviceId = HotUpdate.readDeviceId(Yoren.context)
        val packageName = Yoren.context.packageName
        val baseUrl = if (packageName.contains("dev")) devBaseUrl else prodBaseUrl
        // Unlike checkForUpdate, this request is not composed with a retry transformer; it is
        // subscribed on the ThreadUtils pool, and a failure is only reported.
        ApiClient.getService(baseUrl)
                .reportHotUpdateBadNews(deviceId, buildParams(action, badType, fileType))
                .subscribeOn(Schedulers.from(
                        ThreadUtils.getThreadPool()))
                .subscribe({ }, { throwable ->
                    reportException(Yoren.context, Exception(throwable))
                })
    }

    private fun saveVersion(versionCode: String) {
        val model = HotUpdateDbModel()
        // Id 0 is used each time, so this writes the record that buildParams later reads back with
        // findFirst.
        model.id = 0
        model.nv = versionCode
        HotUpdateDao.getInstance().saveOrUpdate(model)
    }

    private fun handleUpdate(model: HotUpdateDbModel) {
        sendBroadcast(HAS_UPDATE)
        val fileInfo: FileInfo
        // A non-empty d_url selects the patch download under patchFileName; otherwise a_url is
        // fetched as the full data file under dataFileName. Both carry nv as the version.
        if (!TextUtils.isEmpty(model.d_url)) {
            fileInfo = FileInfo(0, model.d_url, model.nv, HotUpdate.patchFileName)
        } else {
            fileInfo = FileInfo(0, model.a_url, model.nv, HotUpdate.dataFileName)
        }
        // The model is cached before the service starts; it is not persisted here.
        cacheModel(model)
        val intent = Intent(Yoren.context, DownService::class.java)
        intent.action = "ACTION_START"
        intent.putExtra("fileInfo", fileInfo)
        Yoren.context.startService(intent)
    }

    private fun cacheModel(model: HotUpdateDbModel) {
        model.id = 0
        hotUpdateModel = model
    }

    /**
     * Holds the broadcast names, the SpUtil key and the interval compared in shouldRequest, plus
     * the eagerly created shared instance.
     */
    companion object {

        //没有更新
        const val NO_UPDATE = "NO_UPDATE"
        //有更新
        const val HAS_UPDATE = "HAS_UPDATE"

        //记录请求时间的key
        const val REQUEST_TIME_KEY = "HOT_UPDATE_REQUEST_TIME_KEY"
        //请求间隔时间：300秒
        const val REQUEST_INTERVAL_MILLIS = 300000

        //单例类对象
        private val instance = HotUpdateManager()

        //获取单例类对象
        fun getInstance() = instance
    }

}
