/*
 * Names the keys for stored location longitude, latitude, update marker and city, as inlined
 * compile-time constants.
 */
package cn.com.lorlatra.bridge;

/**
 * Location keys
 */
public class LocationKeys {

    public static final String locationLon = "LOCATION_LON";
    public static final String locationLat = "LOCATION_LAT";
    public static final String locationUpdate = "LOCATION_UPDATE";
    public static final String locationCity = "LOCATION_CITY";

    private LocationKeys() {
    }
}
