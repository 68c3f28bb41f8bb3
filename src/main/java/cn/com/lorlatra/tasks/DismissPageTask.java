/*
 * Stores the whole request JSON in app preferences under the public taskName key and then closes
 * the page through onBackPressed. Other code can read what the page passed by that key. No reply
 * is sent.
 */
package cn.com.lorlatra.tasks;

import cn.com.pgy.bases.BaseActivity;
import cn.com.lorlatra.helper.SpUtil;
import cn.com.lorlatra.jsinterface.Message;

public class DismissPageTask extends BaseTask {

    public static final String taskName = "DismissPageTask";

    public DismissPageTask(BaseActivity activity, Message message) {
        super(activity, message);
    }

    @Override
    public void run() {

        SpUtil.putStringToAppContext(taskName, request.toJSONString());
        activity.onBackPressed();
    }

}
