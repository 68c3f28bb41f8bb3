/*
 * Handles a Message by handing the current activity to ActivityLauncher.launch; nothing is sent
 * back to the caller.
 */
package cn.com.lorlatra.tasks

import cn.com.pgy.bases.BaseActivity
import cn.com.lorlatra.helper.ActivityLauncher
import cn.com.lorlatra.jsinterface.Message

class LaunchTask(baseActivity: BaseActivity, message: Message) : BaseTask(baseActivity, message) {
    override fun run() {
        ActivityLauncher.launch(activity)
    }
}
