package cn.com.lorlatra.store;

import android.content.Context;
import android.content.SharedPreferences;

import cn.com.lorlatra.application.Yoren;

import java.util.HashMap;
import java.util.Map;

/**
 * The signed-in user's and the device's values (token, userId, barcode, regId, ...), kept in the
 * SharedPreferences file "user_info". deviceStore() and userStore() are the same store.
 */
public class UserInfoStore {

    public static final String FILE_NAME = "user_info";

    private static final UserInfoStore INSTANCE = new UserInfoStore();

    private UserInfoStore() {
    }

    public static UserInfoStore getInstance() {
        return INSTANCE;
    }

    public static UserInfoStore deviceStore() {
        return INSTANCE;
    }

    public static UserInfoStore userStore() {
        return INSTANCE;
    }

    private SharedPreferences sp() {
        return Yoren.Companion.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /** A null value removes the key. */
    public void put(String key, String value) {
        sp().edit().putString(key, value).apply();
    }

    /** The stored value, or null when the key is absent (or the key is null). */
    public String getValue(String key) {
        if (key == null) {
            return null;
        }
        Object value = sp().getAll().get(key);
        return value == null ? null : String.valueOf(value);
    }

    public String getString(String key) {
        return getValue(key);
    }

    /** A copy of every stored entry. */
    public Map<String, String> getUserMap() {
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, ?> entry : sp().getAll().entrySet()) {
            map.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return map;
    }

    public void clear() {
        sp().edit().clear().apply();
    }
}
