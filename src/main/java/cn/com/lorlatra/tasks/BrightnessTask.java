package cn.com.lorlatra.tasks;

import cn.com.pgy.bases.BaseActivity;
import cn.com.lorlatra.helper.ScreenBrightness2;
import cn.com.lorlatra.jsinterface.Message;

public class BrightnessTask extends BaseTask {

    public BrightnessTask(BaseActivity activity, Message message) {
        super(activity, message);

    }

    @Override
    public void run() {
        try {
            int status = request.getIntValue("status");
            switch (status) {
                case 0:
                    ScreenBrightness2.setScreenBrightness(activity, -1);
                    break;

                case 1:
                    ScreenBrightness2.setScreenBrightness(activity, .8f);
                    break;
            }
        } catch (Exception e) {
            reportException(activity, request, e);
        }
    }

}
