/*
 * Manages the on-disk copies of the web bundle under the app's files directory. The kept
 * deploy.zip in forKeep is unzipped into whichever of the two load directories, forLoad or
 * forLoadBro, is not the one stored under LOAD_PATH. The new path is saved only after the unzip
 * extracts something, so a failed unzip leaves LOAD_PATH on the previous directory. New bundles
 * come from binary patches applied through BsPatch onto deploy.zip or all.zip, and
 * deployFromAssets copies a zip out of the app's assets. Also computes file MD5 strings and reads
 * and stores a device identifier.
 */
package cn.com.lorlatra.support

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import cn.com.pgy.bases.BaseHelper
import cn.com.lorlatra.application.Yoren
import cn.com.lorlatra.helper.AppHelper
import cn.com.lorlatra.helper.SpUtil
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.ZipUtils
import java.io.File
import java.io.FileInputStream
import java.math.BigInteger
import java.security.MessageDigest
import timber.log.Timber
import me.ele.patch.BsPatch
import me.ele.patch.BsPatchListener

object HotUpdate {
    val h5UnzippedName = "h5_unzipped"
    val patchFileName = "patch.patch.female"
    val dataFileName = "00000000000000.data"
    val allZipName = "all.zip"
    val deployZipName = "deploy.zip"
    val deployNewZipName = "deployNew.zip"
    val loadPathKey = "LOAD_PATH"
    private val deviceIdKey = "deviceId"
    /**
     * Yoren.context!! runs when the object is first initialised, so the first access to HotUpdate
     * throws if that context is still null.
     */
    private val appFilesPath = Yoren.context!!.filesDir.absolutePath
    /**
     * Each directory string ends with a separator, so file names are added by plain concatenation;
     * for example, forKeepDir + deployZipName gives ".../forKeep/deploy.zip".
     */
    val forLoadDir = appFilesPath + File.separator + "forLoad" + File.separator // 用于加载 h5 任务
    val forLoadBroDir = appFilesPath + File.separator + "forLoadBro" + File.separator // 用于加载 h5 任务, 第一个目录的备兵
    val forKeepDir = appFilesPath + File.separator + "forKeep" + File.separator // 来收藏 h5 任务
    val forPatchDir = appFilesPath + File.separator + "forPatch" + File.separator

    private fun readLoadPath(): String {
        return SpUtil.getStringFromAppContext(loadPathKey)
    }

    // 将 deploy.zip 解压到当前未使用的加载目录
    fun unzipDeploy(): Boolean {
        Timber.d("HotUpdate: unzipDeploy")
        var res = false
        try {
            // Alternates the two directories. If LOAD_PATH equals forLoadDir, the bundle goes to
            // forLoadBroDir; with any other stored value it goes to forLoadDir.
            res = if (forLoadDir == readLoadPath())
                unzipAndPutLoadPath(forLoadBroDir)
            else
                unzipAndPutLoadPath(forLoadDir)
        } catch (e: Exception) {
            BaseHelper.reportStaticException(Yoren.context, e)
            Timber.d("HotUpdate: unzipDeploy")
        }
        return res
    }

    private fun saveLoadPath(path: String) {
        SpUtil.putStringToAppContext(loadPathKey, path)
    }

    private fun unzipAndPutLoadPath(path: String): Boolean {

        // Clears the old "deploy" folder in the target first, so files dropped from the new bundle
        // do not linger beside the fresh ones.
        deleteDeployDir(path)

        // the parent_path_forLoad/ deploy /...
        val fileList: List<File> =
            ZipUtils.unzipFile(forKeepDir + deployZipName, path)
        Timber.d("HotUpdate: unzipAndPutLoadPath: $path")
        // An empty list means nothing was extracted; LOAD_PATH then keeps pointing at the other
        // directory and false is returned.
        if (fileList.size > 0) {
            saveLoadPath(path)
        }
        return fileList.size > 0
    }

    /**
     * mkdir creates only the last directory level, not missing parents. The asset is copied only
     * when the root asset listing contains deployName. The method returns false when the asset is
     * absent or any step throws.
     */
    fun deployFromAssets(deployName: String, parentPath: String): Boolean {
        try {
            val parentPathFile = File(parentPath)
            if (!parentPathFile.isDirectory) {
                parentPathFile.mkdir()
            }
            val assets = Yoren.context!!.assets
            val fileNames = assets.list("")!!
            if (fileNames.contains(deployName)) {
                val inputStream = assets.open(deployName)
                val file = AppHelper.saveStreamToDir(parentPath, deployName, inputStream)

                Timber.d("HotUpdate: deployZip: ${file.length()}")
            } else {
                return false
            }
            return true

        } catch (e: Exception) {
            BaseHelper.reportStaticException(Yoren.context, e)
        }

        return false
    }

    // 删除旧 deploy.zip ,将下载下来的 deployNew.zip 更名为 deploy.zip
    fun renameDeployZip(oldPath: String, newPath: String): Boolean {
        val fileSrc = File(newPath)
        val fileDest = File(oldPath)
        // The old file is deleted before renaming so the new one can take its name. If renameTo
        // then fails, neither file is at oldPath.
        if (fileDest.exists() && fileDest.isFile) {
            fileDest.delete()
        }
        val renameResult = fileSrc.renameTo(fileDest)
        // After a failed rename the destination no longer exists, so computeMd5 logs "" here.
        Timber.d("renameDeployZip/renameResult: $renameResult, \nmd5Old: ${computeMd5(fileDest)}, \noldPath: $oldPath, \nnewPath: $newPath")

        return renameResult
    }

    /**
     * Patches forKeep/deploy.zip with forPatch/patch.patch.female into forKeep/deployNew.zip.
     * unzipDeploy reads deploy.zip, so the result is only picked up after renameDeployZip moves
     * deployNew.zip over it.
     */
    fun applyDeployPatch(listener: BsPatchListener) {
        applyPatch(
            forKeepDir + deployZipName,
            forKeepDir + deployNewZipName,
            forPatchDir + patchFileName,
            listener
        )
    }

    // 应用 all.zip 的补丁, 以生成最新的 deploy.zip
    fun applyAllZipPatch(listener: BsPatchListener) {
        // The base here is forPatch/all.zip and the patch is the .data file. The output is still
        // deployNew.zip, which needs the same rename step.
        applyPatch(
            forPatchDir + allZipName,
            forKeepDir + deployNewZipName,
            forPatchDir + dataFileName,
            listener
        )
    }

    /**
     *   提前删除旧的 deploy 文件夹
     */

    private fun deleteDeployDir(path: String) {
        val deployDirFile = File(path + "deploy")
        if (deployDirFile.exists() && deployDirFile.isDirectory) {
            FileUtils.delete(deployDirFile)
        }
    }

    /**
     * 获取文件md5值
     *@param file 读取md5的文件
     *@return md5串
     */
    fun computeMd5(file: File): String {
        try {
            if (FileUtils.isFile(file)) {
                val digest = MessageDigest.getInstance("MD5")
                val inputStream = FileInputStream(file)
                val buffer = ByteArray(1024)
                var len: Int
                while (true) {
                    len = inputStream.read(buffer, 0, 1024)
                    if (len != -1) {
                        digest.update(buffer, 0, len)
                    } else {
                        break
                    }
                }
                inputStream.close()
                val bigInt = BigInteger(1, digest.digest())
                var md5 = bigInt.toString(16)
                while (md5.length < 32) {
                    md5 = "0$md5"
                }
                return md5
            }
        } catch (e: Exception) {
            BaseHelper.reportStaticException(Yoren.context, e)
        }

        return ""
    }

    @SuppressLint("HardwareIds")
    fun readDeviceId(context: Context): String? {

        try {
            var deviceId: String? = null
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

            if (ContextCompat.checkSelfPermission(
                    Yoren.context!!,
                    Manifest.permission.READ_PHONE_STATE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                deviceId = tm.deviceId
            }

            val androidId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )

            Timber.d("getDeviceId/deviceId: $deviceId")
            Timber.d("getDeviceId/androidId: $androidId")

            // 无 IMEI 时使用 ANDROID_ID, 排除已知的重复值
            deviceId = deviceId ?: if ("9774d56d682e549c" == androidId) "" else androidId

            Timber.d("getDeviceId/uuid: $deviceId")
            SpUtil.putStringToAppContext(deviceIdKey, deviceId)
            return deviceId
        } catch (e: Exception) {
            BaseHelper.reportStaticException(context, e)
        }

        return null
    }

    /**
     * Passes the old, new and patch paths to BsPatch.workAsync. The outcome reaches callers only
     * through the listener, since this method returns nothing.
     */
    fun applyPatch(oldPath: String, newPath: String, patchPath: String,
                   listener: BsPatchListener) {
        BsPatch.workAsync(oldPath, newPath, patchPath, listener)
    }

    // 应用 all.zip 的补丁, 直接生成 deploy.zip
    fun applyAllZipPatchToDeployZip(listener: BsPatchListener) {
        applyPatch(
            forPatchDir + allZipName,
            forKeepDir + deployZipName,
            forPatchDir + dataFileName,
            listener
        )
    }

}
