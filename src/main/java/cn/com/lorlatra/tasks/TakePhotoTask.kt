/*
 * Takes a photo for a Message and returns it as a base64 data URI. run reads an optional quality
 * and asks for CAMERA permission. On grant, it registers takePhotoReceiver before
 * PhotoUtils.captureImage starts the capture and returns the target file. When the
 * SEND_TAKE_PHOTO_RESULT broadcast arrives, the receiver loads that file, turns it upright and
 * encodes it. Every reply goes through sendSuccess or sendError, and both unregister the receiver,
 * so it handles one result.
 */
package cn.com.lorlatra.tasks

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.core.content.ContextCompat
import cn.com.pgy.bases.BaseActivity
import cn.com.lorlatra.helper.PhotoUtils
import cn.com.lorlatra.helper.RotationUtils
import cn.com.lorlatra.jsinterface.Message
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import java.io.File

class TakePhotoTask(baseActivity: BaseActivity, message: Message) : BaseTask(baseActivity, message) {

    /**
     * Set in onNext from captureImage and read by the receiver; while it is null, a broadcast does
     * nothing.
     */
    private var photoFile: File? = null
    /**
     * Compression fraction that the receiver scales to an integer with the fraction dropped, so
     * the default 1.0 gives 100 and 0.755 gives 75.
     */
    private var quality: Float = 1.0f

    private val takePhotoReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val file = photoFile
            if(file != null) {
                PhotoUtils.scanMediaFile(file.absolutePath)
                val bitmap = PhotoUtils.loadBitmap(file.absolutePath)
                if(bitmap == null) {
                    sendError("no photo")
                }
                if (bitmap != null) {
                    // The degree is applied as a pre-rotation, so 90 turns the image a quarter
                    // turn; 0 leaves the matrix as identity and no rotation happens.
                    val degree = RotationUtils.getRotationDegrees(file.absolutePath)
                    val matrix = Matrix().apply {
                        if (degree != 0) {
                            preRotate(degree.toFloat())
                        }
                    }

                    val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                    val dataUri = PhotoUtils.encodeBase64DataUri(rotatedBitmap, (this@TakePhotoTask.quality * 100).toInt())
                    sendSuccess(dataUri)
                }
            }
        }
    }

    companion object {
        private const val NO_PERMISSION_ERROR = "TAKE_PHOTO_NO_PERMISSION"
        private val resultFilter = IntentFilter("ministop.intent.action.SEND_TAKE_PHOTO_RESULT")
    }

    private fun sendSuccess(value: String) {
        // No guard is needed here because sendSuccess runs only from the receiver, which is
        // registered by then.
        activity.unregisterReceiver(takePhotoReceiver)
        callbackJson.put("value", value)
        respond(callbackJson.toString())
    }

    private fun sendError(error: String) {
        try {
            // In the denied paths and on an early exception the receiver was never registered, so
            // the IllegalArgumentException from unregisterReceiver is ignored.
            activity.unregisterReceiver(takePhotoReceiver)
        } catch (e: IllegalArgumentException) {
            // 未获得权限时接收器尚未注册
        }
        callbackJson.put("error", error)
        respond(callbackJson.toString())
    }

    override fun run() {
        try {
            if(request.containsKey("quality")) {
                this.quality = request.getFloat("quality")
            }

            RxPermissions(activity)
                    .requestEachCombined(Manifest.permission.CAMERA)
                    .subscribe(object : Observer<Permission> {
                        override fun onComplete() {

                        }

                        override fun onError(e: Throwable) {

                        }

                        override fun onNext(permission: Permission) {
                            if (permission.granted) {
                                ContextCompat.registerReceiver(activity, takePhotoReceiver, resultFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
                                photoFile = PhotoUtils.captureImage(activity)
                            } else if (permission.shouldShowRequestPermissionRationale) {
                                sendError(NO_PERMISSION_ERROR)
                            } else {
                                sendError(NO_PERMISSION_ERROR)
                            }
                        }

                        override fun onSubscribe(d: Disposable) {

                        }
                    })
        }catch (e: Exception){ sendError(e.toString()) }
    }


}
