/*
 * Clears the signed-in state when asked through a Message. It resets two SharedPreferences
 * entries, uploads saved locations if Wi-Fi is on, then empties the location table and the user
 * store.
 */
package cn.com.lorlatra.tasks

import cn.com.pgy.bases.BaseActivity
import cn.com.lorlatra.api.LocationUploader
import cn.com.lorlatra.dao.LocationInfoDao
import cn.com.lorlatra.helper.AppHelper
import cn.com.lorlatra.helper.SpUtil
import cn.com.lorlatra.jsinterface.Message
import cn.com.lorlatra.store.UserInfoStore
import com.blankj.utilcode.util.NetworkUtils
import timber.log.Timber

class ClearSessionTask(baseActivity: BaseActivity, message: Message) : BaseTask(baseActivity, message) {

    override fun run() {
        clearSession()
    }

    private fun clearSession() {
        SpUtil.put(activity, "BIND_STATUS", false)
        SpUtil.put(activity, "userLevels", "")

        //连接Wi-Fi时把所有保存的定位上传，之后清空数据库中的保存信息
        if (NetworkUtils.isWifiConnected()) {
            uploadLocations()
        }

        LocationInfoDao.getInstance().deleteAll()
        UserInfoStore.getInstance().clear()
    }

    private fun uploadLocations() {
        try {
            val locationDbModels = LocationInfoDao.getInstance().findAll()
            locationDbModels?.apply {
                val locationDataArray = AppHelper.toJsonWithoutId(this)
                Timber.d("locationDataArray: %s", locationDataArray)
                LocationUploader.getInstance().upload(locationDataArray, null)
            }
        } catch (e: Exception) {
            // A failed read or upload is only reported, and clearSession still goes on to delete
            // the rows.
            reportException(activity, request, e)
        }
    }
}
