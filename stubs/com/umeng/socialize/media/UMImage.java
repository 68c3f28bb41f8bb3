// Stand-in for com.umeng.socialize.media.UMImage (Umeng share SDK, not served): a share thumbnail given by
// a drawable resource or by an image URL.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    private final int resId;
    private final String url;

    public UMImage(Context context, int resId) {
        this.resId = resId;
        this.url = null;
    }

    public UMImage(Context context, String url) {
        this.resId = 0;
        this.url = url;
    }

    /** The drawable resource, or 0 when given by URL. */
    public int getResId() {
        return resId;
    }

    /** The image URL, or null when given by resource. */
    public String getUrl() {
        return url;
    }
}
