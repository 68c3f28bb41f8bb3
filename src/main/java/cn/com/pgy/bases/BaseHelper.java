package cn.com.pgy.bases;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.baidu.mobstat.StatService;

import timber.log.Timber;

/**
 * Base of the helpers, DAOs and bridge tasks: exception reporting and a null-safe empty check.
 * A report is logged through Timber and, when a Context is given, recorded with Baidu Mobstat.
 */
public class BaseHelper {

    public static void reportStaticException(Context context, Throwable e) {
        Timber.e(e);
        if (context != null && e != null) {
            try {
                StatService.recordException(context, e);
            } catch (Throwable statError) {
                // Reporting must never break the caller.
                Timber.w(statError, "recordException failed");
            }
        }
    }

    public void reportException(Context context, Exception e) {
        reportStaticException(context, e);
    }

    /**
     * Also logs the bridge request that was being handled when the exception happened.
     */
    public void reportException(Context context, JSONObject request, Exception e) {
        Timber.e("request: %s", request == null ? null : request.toJSONString());
        reportStaticException(context, e);
    }

    public static boolean isEmpty(String s) {
        return TextUtils.isEmpty(s);
    }
}
