/*
 * Replies at once with the app's version name under the key version, as returned by AppHelper for
 * the hosting activity.
 */
package cn.com.lorlatra.tasks;

import cn.com.pgy.bases.BaseActivity;
import cn.com.lorlatra.helper.AppHelper;
import cn.com.lorlatra.jsinterface.Message;

public class GetVersionTask extends BaseTask {
    public GetVersionTask(BaseActivity activity, Message message) {
        super(activity, message);
    }

    @Override
    public void run() {
        String version = AppHelper.getVersionName(activity);
        callbackJson.put("version", version);
        respond(callbackJson.toString());
    }
}
