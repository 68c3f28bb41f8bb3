/*
 * Holds the SharedPreferences key strings for H5 and app versions, bind status, web view readiness
 * and first-run flags.
 */
package cn.com.lorlatra.bridge;

/**
 * SharedPreference keys
 */

public class PrefKeys {
    /**
     * h5版本
     */
    public static final String h5Version = "H5_VERSION";
    /**
     * app版本
     */
    public static final String appVersion = "app_version";
    /**
     * 绑定状态
     */
    public static final String bindStatus = "BIND_STATUS";
    /**
     * XWalkView已经就绪
     */
    public static final String isXwalkReady = "IS_XWALK_READY";
    /**
     * BaseDao writes this same literal directly, so both must change together.
     */
    public static final String firstSaveShop = "FIRST_SAVE_SHOP";
    public static final String hotUpdateNotFirstOpen = "hot_update_is_not_first_open";


    private PrefKeys() {
    }
}
