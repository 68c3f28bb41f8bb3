// Stand-in for com.amap.api.location.AMapLocation (AMap location SDK, not on the class path): a fix taken
// from Android's LocationManager, or an error (no fix: errorCode 13; no location permission: errorCode 12).
package com.amap.api.location;

import android.location.Location;
import android.os.Bundle;

public class AMapLocation extends Location {

    public static final int LOCATION_SUCCESS = 0;
    public static final int ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12;
    public static final int ERROR_CODE_FAILURE_NOWIFIANDAP = 13;

    private int errorCode = LOCATION_SUCCESS;
    private String errorInfo = "success";
    private String city;

    /** A fix; the city comes from the location's extras "city" when the provider set it. */
    public AMapLocation(Location fix) {
        super(fix);
        Bundle extras = fix.getExtras();
        city = extras != null ? extras.getString("city") : null;
    }

    /** A failed request. */
    public AMapLocation(int errorCode, String errorInfo) {
        super("lbs");
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    /** The city name, or null when unknown (no geocoder here). */
    public String getCity() {
        return city;
    }

    @Override
    public String toString() {
        return "AMapLocation{errorCode=" + errorCode + ", errorInfo=" + errorInfo + ", city=" + city
                + ", " + super.toString() + "}";
    }
}
