/*
 * Reads a photo's EXIF orientation tag and converts it to the clockwise rotation, in degrees,
 * needed to show the photo upright.
 */
package cn.com.lorlatra.helper

import androidx.exifinterface.media.ExifInterface

import java.io.File

import timber.log.Timber

object RotationUtils {

    fun getRotationDegrees(imagePath:String):Int{
        var rotationDegrees = 0
        try {
            val exifInterface = ExifInterface(File(imagePath).absolutePath)
            val orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

            // Exif orientation values: 1 normal, 6 rotate 90, 3 rotate 180, 8 rotate 270
            rotationDegrees = when (orientation) {
                ExifInterface.ORIENTATION_NORMAL -> 0
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
            Timber.d("RotateImage/Exif orientation: $orientation")
            Timber.d("RotateImage/Rotate value: $rotationDegrees")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return rotationDegrees
    }
}
