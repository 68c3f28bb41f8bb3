/*
 * Shows short toasts through two shared Toast instances: one at the default position and one moved
 * from the center. Each instance is created once and then reused, so a new message replaces the
 * text of the visible toast instead of queueing another. Exceptions are printed and swallowed.
 */
package cn.com.lorlatra.helper;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import androidx.annotation.StringRes;

import com.blankj.utilcode.util.SizeUtils;

public class ToastUtils2 {

    /**
     * Shared by both showShort overloads; centerToast is shared by both showCentered overloads.
     */
    private static Toast shortToast;
    private static Toast centerToast;

    public static void showShort(Context context, String text) {
        try {
            // Only the first call's Context builds the Toast, from its application context so that no
            // activity is kept; later calls just swap the text.
            if (shortToast == null) {
                shortToast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
            } else {
                shortToast.setText(text);
            }
            shortToast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showCentered(Context context, String text) {
        try {
            if (centerToast == null) {
                centerToast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
            } else {
                centerToast.setText(text);
            }
            // Gravity is set again on each call. With CENTER, the 210 dp y offset moves the toast
            // below the middle of the screen.
            centerToast.setGravity(Gravity.CENTER, 0, SizeUtils.dp2px(210));
            centerToast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same reuse as the String overload, but the text comes from a string resource id.
     */
    public static void showShort(Context context, @StringRes int text) {
        try {
            if (shortToast == null) {
                shortToast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
            } else {
                shortToast.setText(text);
            }
            shortToast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resource-id form of showCentered, with the same shared toast and the same offset.
     */
    public static void showCentered(Context context, @StringRes int text) {
        try {
            if (centerToast == null) {
                centerToast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
            } else {
                centerToast.setText(text);
            }
            centerToast.setGravity(Gravity.CENTER, 0, SizeUtils.dp2px(210));
            centerToast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
