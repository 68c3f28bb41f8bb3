/*
 * Carries a notification's target url and a raw JSON string inside an Intent as a Parcelable. The
 * fields are mutable and filled by setters after the no-argument constructor. The Parcel
 * constructor and writeToParcel both handle url first and jsonString second, an order both must
 * keep.
 */
package cn.com.lorlatra.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The page an opened notification leads to, handed to MainActivity as the "url" extra.
 */
public class JPushLaunchModel implements Parcelable {

    private String url;
    /**
     * Has no getter, so it is only read when the object is rebuilt from a parcel.
     */
    private String jsonString;

    public JPushLaunchModel() {
    }

    /**
     * Called only by CREATOR; reading in a different order than writeToParcel would swap the two
     * fields.
     */
    protected JPushLaunchModel(Parcel in) {
        url = in.readString();
        jsonString = in.readString();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setJsonString(String jsonString) {
        this.jsonString = jsonString;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(jsonString);
    }

    @Override
    public int describeContents() {
        // Zero, since the parcel holds only two strings and no file descriptors.
        return 0;
    }

    public static final Creator<JPushLaunchModel> CREATOR = new Creator<JPushLaunchModel>() {
        @Override
        public JPushLaunchModel createFromParcel(Parcel in) {
            return new JPushLaunchModel(in);
        }

        @Override
        public JPushLaunchModel[] newArray(int size) {
            return new JPushLaunchModel[size];
        }
    };
}
