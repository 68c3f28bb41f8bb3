/*
 * Compares dotted version strings and turns them into a usage state, and starts an APK download
 * once storage permission is granted. checkVersionState calls compareVersion twice, once against
 * the minimum version and once against the cloud version. Both downloadApk overloads end in the
 * permission request that launches ApkDownloadTask.
 */
package cn.com.lorlatra.helper;

import android.Manifest;
import android.app.Activity;

import cn.com.pgy.bases.BaseHelper;
import cn.com.lorlatra.R;
import cn.com.lorlatra.db.dbmodel.VersionDbModel;
import cn.com.lorlatra.download.ApkDownloadTask;

import com.afollestad.materialdialogs.MaterialDialog;
import com.blankj.utilcode.util.StringUtils;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.Scanner;

public class AppUpdate extends BaseHelper {
    private static final int LESS = -1;
    private static final int EQUAL = 0;
    private static final int GREATER = 1;
    public static final String UPDATE_KEY = "update";

    /**
     * 比较版本号大小
     *
     * @param version1 待比较 1.0.0 格式
     * @param version2 已有版本 1.0 格式
     * @return GREATER version1大于version2
     * EQUAL   version1等于version2
     * LESS    version1小于version2
     */
    public static int compareVersion(String version1, String version2) {

        // Compares segment by segment as integers, so "1.2.10" against "1.2.9" is GREATER. When
        // all shared segments are equal, the string with more segments wins, so "1.0.0" against
        // "1.0" is GREATER even though the extra segment is zero. A non-numeric segment throws
        // NumberFormatException.
        Scanner scan1 = new Scanner(version1).useDelimiter("\\.");
        Scanner scan2 = new Scanner(version2).useDelimiter("\\.");

        while (scan1.hasNext() && scan2.hasNext()) {

            int v1 = Integer.parseInt(scan1.next());
            int v2 = Integer.parseInt(scan2.next());

            if (v1 > v2) {
                return GREATER;
            } else if (v1 < v2) {
                return LESS;
            }

        }
        if (scan1.hasNext() && !scan2.hasNext()) {
            return GREATER;
        } else if (!scan1.hasNext() && scan2.hasNext()) {
            return LESS;
        } else {
            return EQUAL;
        }
    }

    //0正常，1可升级，2不可使用
    public static int checkVersionState(String minVersion, String cloudVersion, String phoneVersion) {
        //与最小版本比较，-1不能使用
        int b = compareVersion(phoneVersion, minVersion);
        //与最新版本比较，-1可升级
        int a = compareVersion(phoneVersion, cloudVersion);

        // The cloud comparison is checked first. For phone 1.0, min 1.1 and cloud 1.2, a is LESS
        // and the result is 1, even though the phone is below the minimum. Only when the phone is
        // equal to or newer than the cloud version does being below the minimum give 2.
        if (a == LESS) {
            // 可升级
            return 1;
        } else if (a == GREATER && b == LESS) {
            // 不可使用
            return 2;
        } else if (a == EQUAL && b == LESS) {
            // 不可使用
            return 2;
        } else {
            // 可用
            return 0;
        }
    }

    //下载APK文件
    public static void downloadApk(final Activity activity, final String url) {
        // A null or empty URL returns without asking for permission.
        if (StringUtils.isEmpty(url)) {
            return;
        }
        try {
            // 权限检测
            RxPermissions rxPermissions = new RxPermissions(activity);
            // requestEach emits one result per permission. Granted starts the download with a new
            // dialog builder. A plain denial shows the rationale text, and a denial with "never
            // ask again" shows the other message.
            rxPermissions.requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe(permission -> {
                        if (permission.granted) {
                            ApkDownloadTask apkDownloadTask = new ApkDownloadTask(activity, new MaterialDialog.Builder(activity));
                            apkDownloadTask.execute(url);
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            ToastUtils2.showShort(activity, R.string.permission_storage_rationale);
                        } else {
                            ToastUtils2.showShort(activity, R.string.storage_neverask);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //下载APK文件
    public static void downloadApk(final Activity activity, final VersionDbModel versionDbModel) {
        // Delegates with the record's Android update URL; a null record throws here.
        downloadApk(activity, versionDbModel.getAppAndroidUpdateurl());
    }

}
