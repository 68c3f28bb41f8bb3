/*
 * Holds the app cache directory path with a trailing separator, resolved once at class load.
 */
package cn.com.lorlatra.bridge;

import cn.com.lorlatra.application.Yoren;

import java.io.File;

public class CachePaths {

    public static final String cacheDirPath = Yoren.Companion.getInstance().getCacheDir() + File.separator;

    private CachePaths() {
    }
}
