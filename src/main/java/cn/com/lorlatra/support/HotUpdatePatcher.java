/*
 * Checks a downloaded patch against the MD5 kept in the hot-update record, then has HotUpdate
 * apply it and handles the result in a bspatch listener. The two entry points differ only in which
 * stored MD5 they compare, which HotUpdate apply method they call and which old path they pass to
 * renameDeployZip. On a successful patch the produced file's MD5 must equal the record's nvmd5,
 * and then the deploy zip is renamed and unzipped. Success broadcasts SUCCESS_ACTION and saves the
 * model. Each failure broadcasts FAIL_ACTION and reports a status and target pair through
 * reportStatus.
 */
package cn.com.lorlatra.support;

import cn.com.lorlatra.api.HotUpdateManager;
import cn.com.lorlatra.db.dbmodel.HotUpdateDbModel;
import cn.com.lorlatra.downservice.bean.FileInfo;
import cn.com.lorlatra.helper.AppHelper;

import java.io.File;

import me.ele.patch.BsPatchListener;

/**
 * 增量补丁合成类。
 */
public class HotUpdatePatcher {

    /**
     * Listener stored by setCallback.
     */
    private PatchCallback callback;

    /**
     * 校验补丁 MD5 后合成新包，新包 MD5 校验通过则替换并解压。
     */
    public static void applyPatchInPlace(final FileInfo filePatchInfo) {

        // patch 的 MD5
        final HotUpdateDbModel dbModel = HotUpdateManager.Companion.getInstance().getHotUpdateModel();
        // Stays null when no hot-update model is stored, and the check below treats that as a
        // mismatch, so dbModel is known non-null inside the listener.
        String dmd5 = null;
        if (dbModel != null) {
            dmd5 = dbModel.getD_md5();
        }
        final String patchMd5 = filePatchInfo.getMd5();
        // A missing stored MD5 or any mismatch stops before patching; for example stored "abc" and
        // patch "abd" broadcast failure and report ("badmd5", "patch").
        if (dmd5 == null || !dmd5.equals(patchMd5)) {
            AppHelper.sendBroadcast(AppHelper.FAIL_ACTION);
            reportStatus("badmd5", "patch");
            return;
        }

        // HotUpdate calls back with the old, new and patch file paths once bspatch finishes or
        // fails.
        HotUpdate.INSTANCE.applyDeployPatch(new BsPatchListener() {

            @Override
            public void onSuccess(String strOldPath, String strNewPath, String strPatchPath) {
                // The produced file is hashed and compared with the record's nvmd5, so a patch
                // that applied cleanly but built the wrong file is still rejected.
                String actMd5 = HotUpdate.INSTANCE.computeMd5(new File(strNewPath));
                String expMd5 = dbModel.getNvmd5();
                if (expMd5.equals(actMd5)) {
                    // The rename has to succeed before unzipping, and a failed rename is reported
                    // as "badzip" just like a failed unzip.
                    if (HotUpdate.INSTANCE.renameDeployZip(strOldPath, strNewPath)) {
                        if (!HotUpdate.INSTANCE.unzipDeploy()) {
                            AppHelper.sendBroadcast(AppHelper.FAIL_ACTION);
                            reportStatus("badzip", "");
                        } else {
                            AppHelper.sendBroadcast(AppHelper.SUCCESS_ACTION);
                            // The model is saved only on this path, after the MD5 check, the
                            // rename and the unzip have all passed.
                            HotUpdateManager.Companion.getInstance().saveHotUpdateModel();
                        }
                    } else {
                        AppHelper.sendBroadcast(AppHelper.FAIL_ACTION);
                        reportStatus("badzip", "");
                    }
                } else {
                    // Target "zip" tells this mismatch apart from the patch-file mismatch, which
                    // reports target "patch".
                    AppHelper.sendBroadcast(AppHelper.FAIL_ACTION);
                    reportStatus("badmd5", "zip");
                }
            }

            @Override
            public void onFail(String strOldPath, String strNewPath, String strPatchPath, Exception e) {
                // A bspatch failure reports status "bspatch" with an empty target.
                AppHelper.sendBroadcast(AppHelper.FAIL_ACTION);
                reportStatus("bspatch", "");
            }
        });
    }

    public void setCallback(PatchCallback callback) {
        this.callback = callback;
    }

    /**
     * Two no-argument notifications for the outcome of a patch.
     */
    public interface PatchCallback {
        void onSuccess();

        void onFailure();
    }


    /**
     * 校验补丁 MD5 后合成完整包，新包 MD5 校验通过则替换并解压。
     */
    public static void applyPatchToCache(final FileInfo filePatchInfo) {

        // patch 的 MD5
        final HotUpdateDbModel dbModel = HotUpdateManager.Companion.getInstance().getHotUpdateModel();
        // Same guard as the in-place path, but it compares against the record's a_md5 instead of
        // d_md5.
        String amd5 = null;
        if (dbModel != null) {
            amd5 = dbModel.getA_md5();
        }
        final String patchMd5 = filePatchInfo.getMd5();
        if (amd5 == null || !amd5.equals(patchMd5)) {
            AppHelper.sendBroadcast(AppHelper.FAIL_ACTION);
            reportStatus("badmd5", "patch");
            return;
        }

        // Same result handling as applyPatchInPlace, but HotUpdate's full-zip patch is applied
        // instead of the deploy patch.
        HotUpdate.INSTANCE.applyAllZipPatch(new BsPatchListener() {
            @Override
            public void onSuccess(String strOldPath, String strNewPath, String strPatchPath) {
                String actMd5 = HotUpdate.INSTANCE.computeMd5(new File(strNewPath));
                String expMd5 = dbModel.getNvmd5();
                if (expMd5.equals(actMd5)) {
                    // Here the old path is built from getForKeepDir() plus getDeployZipName()
                    // instead of the strOldPath handed to the listener.
                    if (HotUpdate.INSTANCE.renameDeployZip(HotUpdate.INSTANCE.getForKeepDir() + HotUpdate.INSTANCE.getDeployZipName()
                            , strNewPath)) {
                        if (!HotUpdate.INSTANCE.unzipDeploy()) {
                            AppHelper.sendBroadcast(AppHelper.FAIL_ACTION);
                            reportStatus("badzip", "");
                        } else {
                            AppHelper.sendBroadcast(AppHelper.SUCCESS_ACTION);
                            HotUpdateManager.Companion.getInstance().saveHotUpdateModel();
                        }
                    } else {
                        AppHelper.sendBroadcast(AppHelper.FAIL_ACTION);
                        reportStatus("badzip", "");
                    }
                } else {
                    AppHelper.sendBroadcast(AppHelper.FAIL_ACTION);
                    reportStatus("badmd5", "zip");
                }
            }

            @Override
            public void onFail(String strOldPath, String strNewPath, String strPatchPath, Exception e) {
                AppHelper.sendBroadcast(AppHelper.FAIL_ACTION);
                reportStatus("bspatch", "");
            }
        });


    }

    /**
     * Every report goes to reportBadNews with the fixed first argument "report".
     */
    private static void reportStatus(String status,String target) {
        HotUpdateManager.Companion.getInstance().reportBadNews("report", status, target);
    }
}
