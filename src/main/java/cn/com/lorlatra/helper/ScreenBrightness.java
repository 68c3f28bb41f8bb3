/*
 * Reads and writes screen brightness at two levels. The system settings (brightness value and auto
 * mode) are read through the ContentResolver; writing them needs the permission that
 * requestWriteSettings sends the user to grant on API 23 and above. setBrightness and
 * applyBrightness change only the current window's brightness, scaling a 0–255 value into the 0–1
 * range the window expects.
 */
package cn.com.lorlatra.helper;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;

import cn.com.pgy.bases.BaseHelper;
import cn.com.lorlatra.application.Yoren;
import cn.com.lorlatra.model.ScreenBrightnessModel;
import cn.com.lorlatra.ui.activity.main.MainActivity;
import timber.log.Timber;

public class ScreenBrightness extends BaseHelper {

    public static int getScreenBrightness(Activity activity) {
        // Returns 0 when the setting cannot be read; the failure is reported.
        int screenBrightness = 0;
        ContentResolver resolver = activity.getContentResolver();
        try {
            screenBrightness = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            reportStaticException(Yoren.app.getContext(), e);
        }
        return screenBrightness;
    }

    public static boolean isAutoBrightness(Activity activity) {
        // False when the mode cannot be read, as well as when it is manual.
        boolean autoBrightness = false;
        try {
            ContentResolver contentResolver = activity.getContentResolver();
            autoBrightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE)
                    == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        } catch (Exception e) {
            reportStaticException(Yoren.app.getContext(), e);
        }
        return autoBrightness;
    }

    /**
     * Switches the system to manual mode; without write-settings permission the platform rejects
     * the write.
     */
    public static void disableAutoBrightness(Activity activity) {
        Settings.System.putInt(activity.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    /**
     * Maps 0–255 onto 0–1: 128 gives 128/255 ≈ 0.502. Only this window changes; system settings
     * are untouched.
     */
    public static void setBrightness(Activity context, int value) {
        WindowManager.LayoutParams lp = context.getWindow().getAttributes();
        float f = 1 / 255.0f;
        float brightness = f * value;
        lp.screenBrightness = brightness;
        Timber.d("set  lp.screenBrightness == %s", brightness);
        context.getWindow().setAttributes(lp);
    }

    /**
     * Same mapping as setBrightness, using the model's brightness value; a null model leaves the
     * window unchanged.
     */
    public static void applyBrightness(Activity context, ScreenBrightnessModel screenBrightDto) {
        if (screenBrightDto == null) return;
        WindowManager.LayoutParams lp = context.getWindow().getAttributes();
        float f = 1 / 255.0f;
        float brightness = f * screenBrightDto.getBrightness();
        lp.screenBrightness = brightness;
        Timber.d("set  lp.screenBrightness == %s", brightness);
        context.getWindow().setAttributes(lp);
    }

    /**
     * Writes the system brightness value, then notifies observers of that settings URI so they see
     * the change.
     */
    public static void saveBrightness(ContentResolver resolver, int brightness) {
        Uri uri = android.provider.Settings.System
                .getUriFor("screen_brightness");
        android.provider.Settings.System.putInt(resolver, "screen_brightness",
                brightness);
        resolver.notifyChange(uri, null);
    }

    public static void requestWriteSettings(MainActivity context) {
        int requestCode = 23;
        // Below API 23, or when permission is already held, nothing is launched. Otherwise the
        // user is sent to the per-app write-settings screen, and the result comes back under
        // request code 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + context.getPackageName()));
            context.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Switches the system to automatic mode; without write-settings permission the platform
     * rejects the write.
     */
    public static void enableAutoBrightness(MainActivity activity) {
        Settings.System.putInt(activity.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
    }

}
