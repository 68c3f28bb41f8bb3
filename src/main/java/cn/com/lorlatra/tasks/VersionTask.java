/*
 * Sets version to true in callbackJson on every SDK level, responds with that JSON and logs it.
 */
package cn.com.lorlatra.tasks;

import android.os.Build;

import cn.com.pgy.bases.BaseActivity;
import cn.com.lorlatra.jsinterface.Message;

import timber.log.Timber;

/**
 * @类说明：版本编码
 */
public class VersionTask extends BaseTask {
    public VersionTask(BaseActivity activity, Message message) {
        super(activity, message);
    }

    @Override
    public void run() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            respond(callbackJson.put("version", true).toString());
        } else {
            respond(callbackJson.put("version", true).toString());
        }
        Timber.d(callbackJson.toString());
    }
}
