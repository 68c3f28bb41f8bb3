/*
 * Uploads a batch of location records as a JSON array to the access server. When the server
 * accepts the batch, it deletes the local location rows up to the given save date. One shared
 * instance comes from getInstance.
 */
package cn.com.lorlatra.api

import cn.com.lorlatra.api.params.SHA1Helper
import cn.com.lorlatra.application.Yoren
import cn.com.lorlatra.dao.LocationInfoDao
import cn.com.lorlatra.db.dbmodel.LocationInfoDbModel
import cn.com.lorlatra.jni.JniUtils
import com.alibaba.fastjson.JSONArray
import io.reactivex.functions.Consumer
import timber.log.Timber
import org.xutils.db.sqlite.WhereBuilder

class LocationUploader : RetryingTransformer() {

    fun upload(location: JSONArray, saveDate: String?) {
        val params = buildParams(location)
        val accessApiUrl = JniUtils.getAccessUrl()
        ApiClient.getService(accessApiUrl)
                .uploadUserLocations(params)
                .compose(retryOnBackground())
                //上传结果处理器
                .subscribe(Consumer { model ->
                    Timber.d("uploadLocationInfo: %s   %s", model.code, model.message)
                    //服务器接收成功后删除
                    if (null != saveDate && model.code == 0) {
                        // Rows whose saveDate is less than or equal to the argument are deleted,
                        // so rows saved after that date stay. A null saveDate or a nonzero code
                        // deletes nothing.
                        val builder = WhereBuilder.b(LocationInfoDbModel.COLUMNS.saveDate, "<=", saveDate)
                        val deleteCount = LocationInfoDao.getInstance().deleteByWhere(builder)
                        Timber.d("deleteCount: %s", deleteCount)
                    }
                }, Consumer {
                    // On failure nothing is deleted, so the local rows remain.
                    reportException(Yoren.context, java.lang.Exception(it))
                })
    }

    private fun buildParams(array: JSONArray): MutableMap<String, String> {
        val params = SHA1Helper.getCommonParams()
        params["data"] = array.toString()
        Timber.d("location.toString(): %s", array.toString())
        return params
    }

    companion object {

        private val instance = LocationUploader()

        fun getInstance() = instance

    }

}
