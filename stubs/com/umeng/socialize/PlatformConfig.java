// Stand-in for com.umeng.socialize.PlatformConfig (Umeng share SDK, not served): keeps the WeChat app id.
package com.umeng.socialize;

public class PlatformConfig {

    private static volatile String weixinAppId;

    public static void setWeixin(String appId, String appSecret) {
        weixinAppId = appId;
    }

    public static String getWeixinAppId() {
        return weixinAppId;
    }
}
