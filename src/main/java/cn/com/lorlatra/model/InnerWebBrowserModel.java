/*
 * Carries a page's title and address between Android components as a Parcelable, with both fields
 * fixed at construction. writeToParcel writes the title and then the url, and CREATOR reads them
 * back in that order through the constructor, so the two must change together.
 */
package cn.com.lorlatra.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Title and address of a page opened in the in-app browser.
 */
public class InnerWebBrowserModel implements Parcelable {

    /**
     * Has no getter; it is only seen through toString and the parcel.
     */
    private final String title;
    private final String url;

    public InnerWebBrowserModel(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "InnerWebBrowserModel{title=" + title + ", url=" + url + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<InnerWebBrowserModel> CREATOR = new Creator<InnerWebBrowserModel>() {
        @Override
        public InnerWebBrowserModel createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the first readString fills title and
            // the second fills url, matching the write order.
            return new InnerWebBrowserModel(in.readString(), in.readString());
        }

        @Override
        public InnerWebBrowserModel[] newArray(int size) {
            return new InnerWebBrowserModel[size];
        }
    };
}
