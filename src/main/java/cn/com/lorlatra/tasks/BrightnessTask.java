/*
 * Sets the current window's brightness from the request's status: 0 hands control back to the
 * system setting and 1 forces 0.8. Any other value does nothing, and no path sends a reply.
 * Exceptions are reported and not rethrown.
 */
package cn.com.lorlatra.tasks;

import android.view.WindowManager;

import cn.com.pgy.bases.BaseActivity;
import cn.com.lorlatra.helper.ScreenBrightnessKt;
import cn.com.lorlatra.jsinterface.Message;

public class BrightnessTask extends BaseTask {

    public BrightnessTask(BaseActivity activity, Message message) {
        super(activity, message);

    }

    @Override
    public void run() {
        try {
            // getIntValue yields 0 when status is absent, so a request without it resets the
            // brightness.
            int status = request.getIntValue("status");
            switch (status) {
                case 0:
                    ScreenBrightnessKt.setScreenBrightness(activity, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
                    break;

                case 1:
                    ScreenBrightnessKt.setScreenBrightness(activity, .8f);
                    break;
            }
        } catch (Exception e) {
            reportException(activity, request, e);
        }
    }

}
