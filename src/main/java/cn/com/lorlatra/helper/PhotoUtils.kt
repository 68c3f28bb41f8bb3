/*
 * Helpers for taking and handling camera photos. captureImage creates a file in the public DCIM
 * directory and has the camera write into it through a FileProvider URI. The caller keeps that
 * file's path to load the photo with loadBitmap or decodeSampledBitmap, add it to the gallery with
 * scanMediaFile, and encode a bitmap as a JPEG data URI.
 */
package cn.com.lorlatra.helper

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64

import androidx.core.content.FileProvider

import cn.com.lorlatra.application.Yoren

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

object PhotoUtils {
    /**
     * Request code passed to startActivityForResult; the calling activity matches it in
     * onActivityResult.
     */
    const val IMAGE_CAPTURE_REQUEST_CODE = 24

    fun captureImage(activity: Activity): File? {
        var photoFile: File? = null

        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Returns null if no app can handle the capture intent or the file cannot be created.
        // Otherwise the file is returned as soon as the camera starts, before any photo exists, so
        // the file stays empty if the user cancels.
        if (takePictureIntent.resolveActivity(activity.packageManager) != null) {
            // Create the File where the photo should go
            try {
                photoFile = createImageFile()
            } catch (ignored: Exception) {
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority must match a FileProvider declared in the manifest, or
                // getUriForFile throws.
                val uri =
                        FileProvider.getUriForFile(activity, activity.packageName + ".apkInstall.fileProvider", photoFile)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                activity.startActivityForResult(takePictureIntent, IMAGE_CAPTURE_REQUEST_CODE)
            }
        }

        return photoFile
    }

    /**
     * 加载Bitmap
     */
    fun loadBitmap(photoPath: String): Bitmap? =  BitmapFactory.decodeFile(photoPath, null)

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
        // createTempFile puts random characters between the prefix and the suffix, so two photos
        // taken in the same second still get distinct names.
        return File.createTempFile(timeStamp, ".jpg", storageDir)
    }

    /**
     * 刷新相册
     */
    fun scanMediaFile(photoPath: String) {
        val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        val contentUri = Uri.fromFile(File(photoPath))
        mediaScanIntent.data = contentUri
        Yoren.instance().sendBroadcast(mediaScanIntent)
    }

    /**
     * 加载
     */
    fun decodeSampledBitmap(photoPath: String, reqWidth: Int, reqHeight: Int): Bitmap? {
        // First decode with inJustDecodeBounds=true to check dimensions
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(photoPath, options)

        // Calculate inSampleSize
        val w = options.outWidth
        val h = options.outHeight
        // Example: a 4000x3000 photo with a 1000x1000 request gives min(4, 3) = 3, and the decoder
        // rounds that down to a power of two, 2. If the photo is smaller than the request the
        // result is 0, which the decoder treats as 1.
        val inSampleSize = Math.min(w / reqWidth, h / reqHeight)

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false
        options.inSampleSize = inSampleSize
        options.inPurgeable = true


        return BitmapFactory.decodeFile(photoPath, options)
    }


    /**
     * Encode bitmap into base64 data uri
     */

    fun encodeBase64DataUri(bitmap: Bitmap, quality: Int): String {
        var base64DataUrl = ""
        try {
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
            // Base64.DEFAULT wraps its output, so the string contains line breaks. If compression
            // or encoding throws, the initial value is returned.
            base64DataUrl = "data:image/jpeg;base64," + Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
        } catch (ignored: Exception) {
        }

        return base64DataUrl
    }
}
