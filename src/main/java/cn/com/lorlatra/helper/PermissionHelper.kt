/*
 * Shows a blocking dialog that asks for storage, fine location and phone-state permissions, then
 * requests them through RxPermissions. showPermissionDialog is the entry point: it checks all
 * three with hasPermissions and returns at once if every one is granted. Otherwise it builds the
 * dialog, and the dialog's confirm button calls requestPermissions.
 */
package cn.com.lorlatra.helper

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

import cn.com.lorlatra.R
import cn.com.lorlatra.helper.ColorUtils.ColorLookup

import com.afollestad.materialdialogs.MaterialDialog
import com.blankj.utilcode.util.SpanUtils
import com.tbruyelle.rxpermissions2.RxPermissions

/**
 * RxPermissions的使用帮助方法
 */
class PermissionHelper {

    companion object PermissionDialogs {

        /**
         * Returns true only when all three permissions are granted. It stops at the first missing
         * one, so the order of the checks does not change the result.
         */
        private fun hasPermissions(activity: Activity): Boolean {
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
            return ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
        }

        private fun requestPermissions(activity: Activity) {
            // requestEach emits one result per permission, but subscribe() is called without
            // handlers, so grants and denials are not observed here. The dialog reappears only
            // when showPermissionDialog is called again and a permission is still missing.
            RxPermissions(activity)
                    .requestEach(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.READ_PHONE_STATE
                    )
                    .subscribe()
        }

        fun showPermissionDialog(activity: Activity) {
            if (hasPermissions(activity)) return
            // The dialog cannot be closed by the back button or an outside touch, so the confirm
            // button is the only way out, and it always starts the system request. The message
            // alternates two colors so the three permission names stand out.
            MaterialDialog.Builder(activity)
                    .iconRes(R.mipmap.applogo)
                    .limitIconToDefaultSize()
                    .title("权限申请")
                    .content(SpanUtils()
                            .append("本APP需要获取").setForegroundColor(ColorLookup.getColorValue(R.color.text_color_37))
                            .append("(存储空间)").setForegroundColor(ColorLookup.getColorValue(R.color.app_color))
                            .append(",").setForegroundColor(ColorLookup.getColorValue(R.color.text_color_37))
                            .append("(手机定位)").setForegroundColor(ColorLookup.getColorValue(R.color.app_color))
                            .append("和").setForegroundColor(ColorLookup.getColorValue(R.color.text_color_37))
                            .append("(设备信息)").setForegroundColor(ColorLookup.getColorValue(R.color.app_color))
                            .append("权限，以保证为您正常的服务").setForegroundColor(ColorLookup.getColorValue(R.color.text_color_37))
                            .create())
                    .onPositive { dialog, _ ->
                        requestPermissions(activity)
                        dialog.dismiss()
                    }
                    .canceledOnTouchOutside(false)
                    .cancelable(false)
                    .positiveText("确认")
                    .show()
        }
    }
}
