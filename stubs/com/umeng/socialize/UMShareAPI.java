// Stand-in for com.umeng.socialize.UMShareAPI (Umeng social sign-in, not served). There is no sign-in service
// here: every request ends in onError (WeChat not installed, not configured, or sign-in unavailable), never
// in success. Callbacks arrive on the main thread.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMShareAPI {

    private static UMShareAPI instance;

    private final Context context;

    private UMShareAPI(Context context) {
        this.context = context;
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public void doOauthVerify(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        fail(activity, platform, UMAuthListener.ACTION_AUTHORIZE, listener);
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        fail(activity, platform, UMAuthListener.ACTION_GET_PROFILE, listener);
    }

    private void fail(Activity activity, SHARE_MEDIA platform, int action, UMAuthListener listener) {
        if (listener == null) {
            return;
        }
        final Throwable error = unavailable(activity != null ? activity : context, "sign-in");
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onStart(platform);
            listener.onError(platform, action, error);
        });
    }

    /** Why a WeChat request can't be served here. */
    static Throwable unavailable(Context context, String what) {
        try {
            context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
        } catch (Exception e) {
            return new IllegalStateException("WeChat is not installed (com.tencent.mm)");
        }
        if (PlatformConfig.getWeixinAppId() == null || PlatformConfig.getWeixinAppId().isEmpty()) {
            return new IllegalStateException("WeChat app id is not configured (PlatformConfig.setWeixin)");
        }
        return new UnsupportedOperationException("WeChat " + what + " service is not available in this build");
    }
}
