/*
 * Every reader and writer goes through sp, so all of them share the one preferences file. Writers
 * finish with apply, which updates the in-memory map at once and writes to disk later, so a read
 * right after a write already sees the new value. Readers fetch the raw stored object and choose
 * what to return by its runtime type, falling back to a default when nothing usable is stored.
 */
package cn.com.lorlatra.helper;

import android.content.Context;
import android.content.SharedPreferences;

import cn.com.lorlatra.application.Yoren;

/**
 * The app's key/value settings: one SharedPreferences file, "lorlatra_sp". A null Context, and
 * the methods without one, use the application context. Readers convert a value stored under
 * another type instead of failing, e.g. a boolean read as a String gives "true"/"false".
 */
public class SpUtil {

    public static final String FILE_NAME = "lorlatra_sp";

    /**
     * Only static use; no instances.
     */
    private SpUtil() {
    }

    private static SharedPreferences sp(Context context) {
        Context c = context != null ? context : Yoren.Companion.getContext();
        return c.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    private static Object raw(Context context, String key) {
        // getAll gives each value with the type it was stored as, or null for an absent key, so
        // readers can branch on the type instead of calling a typed getter that throws
        // ClassCastException on a mismatch.
        return sp(context).getAll().get(key);
    }

    // ---- writers ----

    public static void put(String key, boolean value) {
        // A null Context means the application context is used.
        putBoolean(null, key, value);
    }

    public static void put(String key, String value) {
        putString(null, key, value);
    }

    /**
     * Stores by the value's type; null removes the key, an unknown type is stored as its text.
     */
    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = sp(context).edit();
        // Removing the key makes later reads fall back: getString returns its default and
        // getBoolean returns false.
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // For example, a Double 1.5 is stored as the text "1.5", and getLong on that key then
            // returns 0 because the text does not parse as a long.
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).apply();
    }

    public static void putString(Context context, String key, String value) {
        sp(context).edit().putString(key, value).apply();
    }

    public static void putLong(Context context, String key, long value) {
        sp(context).edit().putLong(key, value).apply();
    }

    /**
     * Same as putString with a null Context.
     */
    public static void putStringToAppContext(String key, String value) {
        putString(null, key, value);
    }

    // ---- readers ----

    public static boolean getBoolean(Context context, String key) {
        return getBooleanWithDefault(context, key, false);
    }

    public static boolean getBooleanWithDefault(Context context, String key, boolean def) {
        Object value = raw(context, key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            // Any text other than "true" (in any letter case) gives false, not def; for example
            // "yes" reads as false.
            return Boolean.parseBoolean((String) value);
        }
        // An absent key, or a value of another type such as an Integer, gives def.
        return def;
    }

    public static String getString(Context context, String key, String def) {
        Object value = raw(context, key);
        // Values of any other type are turned into text, e.g. a stored Long 5 gives "5".
        return value == null ? def : String.valueOf(value);
    }

    public static String getStringOrEmpty(Context context, String key) {
        return getString(context, key, "");
    }

    public static String getStringFromAppContext(String key) {
        return getString(null, key, "");
    }

    public static long getLong(Context context, String key) {
        Object value = raw(context, key);
        if (value instanceof Number) {
            // Integer, Long and Float values all pass here; a Float is truncated, so 2.9 gives 2.
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong((String) value);
            } catch (NumberFormatException e) {
                // Text that is not a whole number, e.g. "1.5", gives 0.
                return 0L;
            }
        }
        // An absent key or a Boolean gives 0; this reader has no caller-supplied default.
        return 0L;
    }
}
