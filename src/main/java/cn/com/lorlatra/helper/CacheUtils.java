/*
 * Finds the app's private "cache" directory and adds its size to the external and internal cache
 * sizes reported by CacheHelper.
 */
package cn.com.lorlatra.helper;

import android.content.Context;

import androidx.annotation.NonNull;

import cn.com.pgy.bases.BaseHelper;

import java.io.File;

public class CacheUtils extends BaseHelper {

    public static File getCacheDir(@NonNull Context context) {
        // getDir creates the directory if needed, in MODE_PRIVATE app storage.
        return context.getDir("cache", Context.MODE_PRIVATE);
    }

    public static String getCacheDirPath(@NonNull Context context) {
        return getCacheDir(context).getPath();
    }

    //缓存大小
    public static long getCacheSize(@NonNull Context context) {
        // Any failure from the three size lookups is reported, and the result is 0 instead of a
        // partial sum.
        try {
            long customSize = CacheHelper.getFolderSize(getCacheDir(context));
            long externalSize = CacheHelper.getExternalCacheSize(context);
            long internalSize = CacheHelper.getInternalCacheSize(context);
            return customSize + externalSize + internalSize;
        } catch (Exception e) {
            reportStaticException(context, e);
            return 0;
        }
    }

}
