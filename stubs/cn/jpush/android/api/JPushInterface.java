// Stand-in for cn.jpush.android.api.JPushInterface (JPush client SDK, not served). It has no push server:
// init() gives the device a registration id of its own (kept in SharedPreferences) and delivers it the way
// the push client does; the alias is kept in SharedPreferences.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class JPushInterface {

    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";

    private static final String PREFS = "cn.jpush.android.prefs";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String KEY_ALIAS = "alias";

    public static void setDebugMode(boolean debug) {
    }

    /** Creates the registration id on the first call, then broadcasts it to the app's receivers. */
    public static void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String regId = getRegistrationID(app);
        if (regId.isEmpty()) {
            byte[] bytes = new byte[10];
            new SecureRandom().nextBytes(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b));
            }
            regId = sb.substring(0, 19);
            prefs(app).edit().putString(KEY_REGISTRATION_ID, regId).apply();
        }
        // Custom receivers (BroadcastReceiver with this action) and JPushMessageReceiver subclasses.
        app.sendBroadcast(new Intent(ACTION_REGISTRATION_ID)
                .setPackage(app.getPackageName())
                .putExtra(EXTRA_REGISTRATION_ID, regId));
        app.sendBroadcast(new Intent(ACTION_RECEIVE_MESSAGE)
                .setPackage(app.getPackageName())
                .putExtra(EXTRA_REGISTRATION_ID, regId));
    }

    /** The registration id given by init, or "" before the first init. */
    public static String getRegistrationID(Context context) {
        return prefs(context).getString(KEY_REGISTRATION_ID, "");
    }

    public static void setAlias(Context context, int sequence, String alias) {
        prefs(context).edit().putString(KEY_ALIAS, alias).apply();
    }

    /** The alias last set, or null. */
    public static String getAlias(Context context) {
        return prefs(context).getString(KEY_ALIAS, null);
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
