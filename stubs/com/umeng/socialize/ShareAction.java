// Stand-in for com.umeng.socialize.ShareAction (Umeng share SDK, not served). There is no share service here:
// share() ends in onError (WeChat not installed, not configured, or sharing unavailable), never in success.
// Callbacks arrive on the main thread.
package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {

    private final Activity activity;
    private UMWeb media;
    private SHARE_MEDIA platform;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction withMedia(UMWeb media) {
        this.media = media;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void share() {
        final UMShareListener l = listener;
        if (l == null) {
            return;
        }
        final SHARE_MEDIA p = platform;
        final Throwable error = media == null || p == null
                ? new IllegalArgumentException("nothing to share: media and platform are required")
                : UMShareAPI.unavailable(activity, "share");
        new Handler(Looper.getMainLooper()).post(() -> {
            l.onStart(p);
            l.onError(p, error);
        });
    }
}
