package cn.com.lorlatra.s.datetime;

import android.text.TextUtils;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Time strings as the app stores them: "yyyy-MM-dd HH:mm:ss" in the device's zone (the saved
 * location time LOCATION_UPDATE and LocationInfoDbModel.saveDate).
 */
public class DateUtil {

    public static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    private static final DateTimeFormatter FORMATTER = DateTimeFormat.forPattern(PATTERN);

    public static String format(DateTime time) {
        return FORMATTER.print(time);
    }

    /**
     * True when {@code cached} plus {@code minutes} is not after {@code now}, and when
     * {@code cached} is empty or not in the stored form.
     */
    public static boolean isExpired(String cached, DateTime now, int minutes) {
        if (TextUtils.isEmpty(cached) || now == null) {
            return true;
        }
        DateTime saved;
        try {
            saved = FORMATTER.withZone(now.getZone()).parseDateTime(cached.trim());
        } catch (IllegalArgumentException e) {
            return true;
        }
        return !saved.plusMinutes(minutes).isAfter(now);
    }
}
