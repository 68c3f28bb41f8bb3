/*
 * Builds H5 storage keys by prefixing the installed app's version name, read once at class load,
 * so values saved under one app version go unread after an upgrade.
 */
package cn.com.lorlatra.bridge;

import com.blankj.utilcode.util.AppUtils;

/**
 * 以app版本号为前缀的H5相关存储键
 */

public class AppVersionKeys {

    /**
     * H5Online键
     */
    public static final String appVersionOnlineKey = AppUtils.getAppInfo().getVersionName() + "H5_ONLINE";
    /**
     * H5 remote url键
     */
    public static final String remoteUrlKey = AppUtils.getAppInfo().getVersionName() + "H5_REMOTE_URL";

    /**
     * 是否已经打开过Remote
     */
    public static final String hasOpenedRemoteKey = AppUtils.getAppInfo().getVersionName() + "HAS_OPENED_REMOTE";

    private AppVersionKeys() {
    }
}
