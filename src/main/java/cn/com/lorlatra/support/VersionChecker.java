/*
 * Compares the running app's version name with the latest and minimum Android versions in the
 * first stored version row. Depending on the state from AppUpdate.checkVersionState, it shows one
 * of two update dialogs whose positive button starts the APK download.
 */
package cn.com.lorlatra.support;

import android.app.Activity;

import cn.com.lorlatra.R;
import cn.com.lorlatra.dao.VersionDao;
import cn.com.lorlatra.db.dbmodel.VersionDbModel;
import cn.com.lorlatra.helper.AppUpdate;

import com.afollestad.materialdialogs.MaterialDialog;
import com.blankj.utilcode.util.AppUtils;

import java.util.List;

import timber.log.Timber;

public class VersionChecker {

    public void checkVersion(Activity activity) {
        List<VersionDbModel> versionDbModels = VersionDao.getInstance().findAll();
        // With no stored version row there is nothing to compare, so no dialog is shown.
        if (versionDbModels == null || versionDbModels.size() < 1) {
            return;
        }

        VersionDbModel version = versionDbModels.get(0);
        Timber.d("AndroidMinVersion: %s", version.getAppAndroidMinVersion());
        Timber.d("AndroidVersion: %s", version.getAppAndroidVersion());

        int result = AppUpdate
                .checkVersionState(version.getAppAndroidVersion(),
                        version.getAppAndroidMinVersion(),
                        AppUtils.getAppInfo().getVersionName());

        Timber.d("result: %s", result);
        // Only results 1 and 2 show a dialog, and any other value does nothing.
        switch (result) {
            case 1:
                MaterialDialog dialog = new MaterialDialog.Builder(activity)
                        .title("应用程序需要更新！")
                        .onPositive((materialDialog, dialogAction) -> {
                            AppUpdate.downloadApk(activity, version);
                            materialDialog.dismiss();
                        })
                        .content(version.getAppAndroidUpdateInfo())
                        .positiveText(R.string.update_now)
                        .build();
                // With cancelable off, the back key can't close it, so the update button is the
                // only way out.
                dialog.setCancelable(false);
                dialog.show();
                break;
            case 2:
                // This variant keeps default cancelability and adds a "later" button that just
                // dismisses.
                new MaterialDialog.Builder(activity)
                        .title("应用程序需要更新！")
                        .onPositive((materialDialog, dialogAction) -> {
                            AppUpdate.downloadApk(activity, version);
                            materialDialog.dismiss();
                        })
                        .content(version.getAppAndroidUpdateInfo())
                        .positiveText(R.string.update_now)
                        .negativeText(R.string.update_later)
                        .onNegative((materialDialog, dialogAction) -> {
                            materialDialog.dismiss();
                        })
                        .show();
                break;
        }
    }
}
