// Stand-in for com.umeng.socialize.media.UMImage (Umeng share SDK, not served): a share thumbnail given by
// a drawable resource or by an image URL.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    private final String url;

    public UMImage(Context context, int resId) {
        this.url = null;
    }

    public UMImage(Context context, String url) {
        this.url = url;
    }

    /** The image URL, or null when given by resource. */
    public String getUrl() {
        return url;
    }
}
