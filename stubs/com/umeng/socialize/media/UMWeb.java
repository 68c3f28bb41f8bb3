// Stand-in for com.umeng.socialize.media.UMWeb (Umeng share SDK, not served): a web page to share.
package com.umeng.socialize.media;

public class UMWeb {

    private String title;
    private String description;

    public UMWeb(String url) {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** Nothing is shared here, so the thumbnail is not kept. */
    public void setThumb(UMImage thumb) {
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
