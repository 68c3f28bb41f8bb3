/*
 * Static helpers for MainActivity: they start the image picker, contact picker and QR scanner,
 * reply to bridge messages with the app version, forward notifications to the page's "pushMessage"
 * handler on the UI thread, slide the WebView above the soft keyboard, and run a repeating timer
 * that regenerates the dynamic payment code in a PayPopupDialog. The countdown state is static and
 * shared. startCountdown stores the dialog and starts the single timer. Each onFinish calls
 * refreshDynamicCode and restarts the timer, and refreshDynamicCode cancels the timer once no user
 * id is stored.
 */
package cn.com.lorlatra.ui.activity.main;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.animation.AccelerateInterpolator;

import cn.com.pgy.bases.BaseHelper;
import cn.com.lorlatra.api.DeviceInitManager;
import cn.com.lorlatra.api.H5UrlChecker;
import cn.com.lorlatra.application.Yoren;
import cn.com.lorlatra.db.dbmodel.NotificationDbModel;
import cn.com.lorlatra.dao.NotificationDao;
import cn.com.lorlatra.helper.AppHelper;
import cn.com.lorlatra.helper.CodeGenerator;
import cn.com.lorlatra.helper.KeyboardUtil;
import cn.com.lorlatra.helper.SpUtil;
import cn.com.lorlatra.support.UserInfoHelper;
import cn.com.lorlatra.jsinterface.Message;
import cn.com.lorlatra.thread.ThreadUtils;
import cn.com.lorlatra.ui.activity.MipcaActivityCapture;
import cn.com.lorlatra.ui.popup.PayPopupDialog;
import cn.com.lorlatra.view.SrsWebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.chopper.bridgewebview.WVJBWebView;

import io.reactivex.Flowable;

import java.util.List;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class MainActivityUtils extends BaseHelper {

    /**
     * Passed to startActivityForResult by openImagePicker, so the picked image comes back to the
     * activity under request code 22.
     */
    private static final int PICK_IMAGE_REQUEST_CODE = 22;
    private static final int ALT_REQUEST_CODE = 24;
    /**
     * One timer shared by every startCountdown call; it is created on the first call and reused
     * afterwards.
     */
    private static CountDownTimer countDownTimer;
    /**
     * Dialog the timer refreshes; each startCountdown call replaces it, and onFinish clears it
     * when the dialog is no longer showing.
     */
    private static PayPopupDialog countdownDialog;

    public MainActivityUtils() {
    }

    /**
     * The version is this package's own versionName, stored under "version" in the callback JSON
     * and posted back through the message's NativeApp. data is not read. If the lookup throws
     * NameNotFoundException, the stack trace is printed and no reply is sent.
     */
    public static void sendAppVersion(final MainActivity activity, JSONObject data, Message msg) {
        try {
            PackageManager packageManager = activity.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
            String version = packageInfo.versionName;

            msg.getCallbackJson().put("version", version);

            // 通过NativeApp返回给脚本
            msg.getNativeApp().postMessage(msg.getCallbackString(), msg.getCallBackFunction());

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * Android 6.0 以上需要修改系统设置权限
     */
    static boolean hasWriteSettingsPermission(MainActivity activity) {
        // Settings.System.canWrite exists only from API 23, and the short-circuit keeps older
        // releases from reaching it. The result is false only on API 23+ when the write-settings
        // grant is missing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(activity)) {
            return true;
        }

        return false;
    }

    static void openImagePicker(MainActivity activity) {
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.setAction(Intent.ACTION_PICK);
        pickIntent.setType("image/*");
        activity.startActivityForResult(pickIntent, PICK_IMAGE_REQUEST_CODE);
    }

    /**
     * Push registration runs when a token exists or when BIND_STATUS (default false) is false; it
     * is skipped only when there is no token and the binding flag is true.
     */
    static void refreshBindingState() {
        H5UrlChecker.Companion.getInstance().checkH5Url();
        boolean isBindWx = SpUtil.getBooleanWithDefault(Yoren.INSTANCE.getContext(), "BIND_STATUS", false);
        if (!TextUtils.isEmpty(UserInfoHelper.getToken()) || !isBindWx) {
            DeviceInitManager.Instance.getInstance().registerPush();
        }
    }

    static  void openContactPicker(MainActivity activity,int requestCode){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        // The phone CONTENT_TYPE limits the picker to phone-number entries; the result returns
        // under the caller's requestCode.
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        activity.startActivityForResult(intent,requestCode);
    }

    public static void openQrScanner(MainActivity activity, JSONObject data, int requestCode) throws Exception {
        Intent intent = new Intent(activity, MipcaActivityCapture.class);
        // color is optional and is passed through as a string extra; without it the scanner gets
        // no color extra.
        if (data.containsKey("color")) {
            intent.putExtra("color", data.getString("color"));
        }
        activity.startActivityForResult(intent, requestCode);
    }

    //软键盘动画
    static void adjustForSoftKeyboard(MainActivity activity, final SrsWebView wv) {
        KeyboardUtil.addKeyboardListener(activity, (softKeyboardHeight, keyboardTop, screenHeight, isVisible) -> {
            Timber.d("softKeyboardHeight: %s, visible:%s, getWebviewFocus: %s", softKeyboardHeight, isVisible, wv.getWebviewFocus());
            if (isVisible) {
                // How far the focused point sits below the keyboard top, plus a 150 px margin.
                // Example: focus 1200 and keyboardTop 1100 give 250, so the view slides up 250.
                // Focus 900 gives -50, and nothing moves.
                float targetY = wv.getWebviewFocus() - keyboardTop + 150;
                if (targetY > 0) {
                    translateWebView(wv, -targetY);
                }
            } else {
                translateWebView(wv, 0);
            }
        });
    }

    static void attachActivity(final MainActivity activity) {
        DeviceInitManager.Instance.getInstance().initDevice(activity);
    }

    /**
     * Animates to an absolute translationY over 150 ms, so repeated calls do not add up, and 0
     * restores the original position.
     */
    private static void translateWebView(SrsWebView wv, float y) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(wv, "translationY", y);
        animator.setDuration(150);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.start();
    }

    static void setWebViewUrl(MainActivity activity, String url){
        AppHelper.loadUrl(activity.getWebView(), url);
    }

    /**
     * Nothing is sent when the object is null or empty or when no user id is stored; the checks
     * run on the UI thread, when the posted block executes.
     */
    static void pushMessageToJs(final MainActivity activity, final JSONObject jsonObject) {
        try {
            ThreadUtils.runOnUiThread(() -> {
                Timber.d("pushMessageToJs/JSONObject: %s", jsonObject);
                if (jsonObject == null || jsonObject.keySet().size() <= 0
                        || TextUtils.isEmpty(UserInfoHelper.getUserId())) {
                    return;
                }

                WVJBWebView webView = activity.getWebView();
                if (webView != null) {
                    webView.callHandler("pushMessage", jsonObject.toString());
                }
            });
        } catch (Exception e) {
            reportStaticException(Yoren.INSTANCE.getContext(), e);
        }
    }

    static void pushMessagesToJs(final MainActivity activity, final List<NotificationDbModel> messages) {
        try {
            ThreadUtils.runOnUiThread(() -> {
                Timber.d("pushMessageToJs/List: %s", messages.size());
                WVJBWebView webView = activity.getWebView();

                // Each notification is serialized with fastjson and sent separately, in list
                // order.
                for (NotificationDbModel message : messages) {
                    if (webView != null) {
                        webView.callHandler("pushMessage", JSON.toJSONString(message));
                    }
                    Flowable.timer(10, TimeUnit.MILLISECONDS);
                }

                // The stored notifications are deleted after the loop, and kept when there was no
                // WebView to receive them.
                if (webView != null) {
                    NotificationDao.getInstance().deleteAll();
                }
            });
        } catch (Exception e) {
            reportStaticException(Yoren.INSTANCE.getContext(), e);
        }
    }

    static void startCountdown(MainActivity activity, final PayPopupDialog dialog) {
        // The dialog is replaced even when the timer already exists, so the running timer then
        // refreshes the newest card.
        countdownDialog = dialog;
        if (countDownTimer == null) {
            // Runs for 60000 ms and ticks every 60 ms. The dialog shows no elapsed time, so only
            // onFinish does work.
            countDownTimer = new CountDownTimer(PayPopupDialog.refreshIntervalMs, 60) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                // 每轮结束后刷新动态码并重新计时
                @Override
                public void onFinish() {
                    // Refreshes the code and restarts, so this repeats every 60 s until the card
                    // is dismissed or refreshDynamicCode cancels the timer.
                    if (!countdownDialog.isShowing()) {
                        countdownDialog = null;
                        return;
                    }
                    // The refresh reads countdownDialog when the posted block runs, not when it is
                    // posted.
                    ThreadUtils.runOnUiThread(() -> refreshDynamicCode(countdownDialog));
                    if (countDownTimer != null) {
                        countDownTimer.start();
                    }
                }
            };
        }
        countDownTimer.start();
    }

    /**
     * A null dialog does nothing. With no user id the timer is cancelled, so refreshes stop.
     * Otherwise the code is built from the user id parsed as an int and the token; a non-numeric
     * id throws NumberFormatException, which is reported.
     */
    static void refreshDynamicCode(final PayPopupDialog dialog) {
        if (dialog != null) {
            try {
                if (TextUtils.isEmpty(UserInfoHelper.getUserId())) {
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                    return;
                }
                String userId = UserInfoHelper.getUserId();
                String token = UserInfoHelper.getToken();
                String codeStr = CodeGenerator.generateCode(Integer.valueOf(userId), token);

                dialog.updateBarcode(codeStr);
            } catch (Exception e) {
                reportStaticException(Yoren.INSTANCE.getContext(), e);
            }
        }
    }
}
