/*
 * A BaseTask that clears the WebView cache, the private cache directory and the app cache for the
 * activity it was built with, when it is run.
 */
package cn.com.lorlatra.helper;

import cn.com.pgy.bases.BaseActivity;
import cn.com.lorlatra.jsinterface.Message;
import cn.com.lorlatra.tasks.BaseTask;
import cn.com.lorlatra.thread.ThreadUtils;

public class ClearCacheTask extends BaseTask {

    public ClearCacheTask(BaseActivity activity, Message params) {
        super(activity, params);
    }

    private void clearAllCache() {
        try {
            // The WebView is touched only on the UI thread, so this is posted there. The directory
            // clearing below does not wait for it. Passing true also removes disk-cached files.
            ThreadUtils.runOnUiThread(() -> {
                activity.getWebView().clearCache(true);
            });
            CacheHelper.clearCacheDir(activity);
            CacheHelper.clearAppCache(activity);
        } catch (Exception e) {
            reportException(activity, e);
        }
    }

    @Override
    public void run() {
        clearAllCache();
    }
}
