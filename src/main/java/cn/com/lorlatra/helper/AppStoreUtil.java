/*
 * Checks, by package name through AppUtils.isAppInstalled, whether each of three vendor app stores
 * is installed on the device.
 */
package cn.com.lorlatra.helper;

import com.blankj.utilcode.util.AppUtils;

/**
 * Whether a vendor's own app store is installed.
 */
public class AppStoreUtil {

    public static final String MEIZU_STORE = "com.meizu.mstore";
    public static final String OPPO_STORE = "com.oppo.market";
    public static final String BBK_STORE = "com.bbk.appstore";

    public static boolean isMeizuStoreInstalled() {
        return AppUtils.isAppInstalled(MEIZU_STORE);
    }

    public static boolean isOppoStoreInstalled() {
        return AppUtils.isAppInstalled(OPPO_STORE);
    }

    public static boolean isBbkStoreInstalled() {
        return AppUtils.isAppInstalled(BBK_STORE);
    }
}
