package cn.com.lorlatra.s.datetime;

import java.util.TimeZone;

public class TimeUtil {

    /**
     * The current time as milliseconds of the device's local wall clock: epoch millis plus the
     * default zone's offset (including daylight saving) at this instant.
     */
    public static long getZoneAdjustedMillis() {
        long now = System.currentTimeMillis();
        return now + TimeZone.getDefault().getOffset(now);
    }
}
