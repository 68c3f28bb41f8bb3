package cn.com.lorlatra.helper;

import android.content.Intent;

import cn.com.pgy.bases.BaseActivity;
import cn.com.lorlatra.ui.activity.main.MainActivity;

/**
 * Brings the app's main screen to the front from any page (the bridge's launch task). An existing
 * MainActivity is reused and the pages above it are closed.
 */
public class ActivityLauncher {

    public static void launch(BaseActivity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }
}
