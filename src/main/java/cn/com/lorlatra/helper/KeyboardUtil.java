package cn.com.lorlatra.helper;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

/**
 * Soft-keyboard show/hide detection from the window's visible frame.
 */
public class KeyboardUtil {

    /** A covered bottom part taller than this share of the screen is taken as the keyboard. */
    private static final float KEYBOARD_MIN_SHARE = 0.15f;

    public interface Listener {
        /**
         * @param softKeyboardHeight height covered by the keyboard in px (0 when hidden)
         * @param keyboardTop        y of the keyboard's top edge, i.e. the bottom of the visible frame
         * @param screenHeight       height of the window's root view
         * @param isVisible          whether the keyboard is shown
         */
        void onKeyboardChange(int softKeyboardHeight, int keyboardTop, int screenHeight, boolean isVisible);
    }

    /**
     * Calls listener on every layout pass that changes the keyboard height or visibility, for as
     * long as the activity's window exists.
     */
    public static void addKeyboardListener(Activity activity, Listener listener) {
        final View decorView = activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
            private int lastHeight = -1;
            private boolean lastVisible;

            @Override
            public void onGlobalLayout() {
                Rect frame = new Rect();
                decorView.getWindowVisibleDisplayFrame(frame);
                int screenHeight = decorView.getRootView().getHeight();
                if (screenHeight <= 0) {
                    return;
                }
                int covered = screenHeight - frame.bottom;
                boolean visible = covered > screenHeight * KEYBOARD_MIN_SHARE;
                int keyboardHeight = visible ? covered : 0;
                if (keyboardHeight == lastHeight && visible == lastVisible) {
                    return;
                }
                lastHeight = keyboardHeight;
                lastVisible = visible;
                listener.onKeyboardChange(keyboardHeight, frame.bottom, screenHeight, visible);
            }
        });
    }
}
