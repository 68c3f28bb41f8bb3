package cn.com.lorlatra.helper;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Sizes and clearing of the app's cache directories: the internal cache (getCacheDir), the
 * external cache (getExternalCacheDir) and the private "cache" dir of CacheUtils.
 */
public class CacheHelper {

    /** Total length in bytes of the files under file (or of file itself); 0 when absent. */
    public static long getFolderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    public static long getExternalCacheSize(Context context) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return 0;
        }
        return getFolderSize(context.getExternalCacheDir());
    }

    public static long getInternalCacheSize(Context context) {
        return getFolderSize(context.getCacheDir());
    }

    /** Empties the private "cache" dir (CacheUtils.getCacheDir). */
    public static void clearCacheDir(Context context) {
        deleteContents(CacheUtils.getCacheDir(context));
    }

    /** Empties the internal and the external cache dirs. */
    public static void clearAppCache(Context context) {
        deleteContents(context.getCacheDir());
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            deleteContents(context.getExternalCacheDir());
        }
    }

    /** Deletes everything inside dir and keeps dir itself. */
    private static void deleteContents(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                deleteContents(child);
            }
            //noinspection ResultOfMethodCallIgnored
            child.delete();
        }
    }
}
