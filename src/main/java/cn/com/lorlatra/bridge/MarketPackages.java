/*
 * Holds the Android package names of one chat app, two map apps, two payment apps and nineteen app
 * stores as plain string constants, with no logic or state. Each value must match the target app's
 * package id exactly, character for character, since Android compares package names as exact
 * strings. Being compile-time constants, the values are inlined into every class that reads them,
 * so after editing one here each such caller must be recompiled before it sees the new value.
 */
package cn.com.lorlatra.bridge;

/**
 * Package names of third-party apps and app stores
 */
public class MarketPackages {
    /**
     * 微信
     */
    public static final String weChatPackage = "com.tencent.mm";
    /**
     * 百度地图
     */
    public static final String baiduMapPackage = "com.baidu.BaiduMap";
    /**
     * 高德地图
     */
    public static final String autoNaviPackage = "com.autonavi.minimap";
    /**
     * 支付宝
     */
    public static final String alipayPackage = "com.eg.android.AlipayGphone";
    /**
     * 应用宝
     */
    public static final String tencentAppStorePackage = "com.tencent.android.qqdownloader";
    /**
     * 翼支付
     */
    public static final String bestPayPackage = "com.chinatelecom.bestpayclient";
    /**
     * 小米市场
     */
    public static final String xiaomiMarketPackage = "com.xiaomi.market";
    /**
     * 魅族市场
     */
    public static final String meizuStorePackage = "com.meizu.mstore";
    /**
     * vivo市场
     */
    public static final String bbkAppStorePackage = "com.bbk.appstore";
    /**
     * 360市场
     */
    public static final String qihooAppStorePackage = "com.qihoo.appstore";
    /**
     * 百度手机助手
     */
    public static final String baiduAppSearchPackage = "com.baidu.appsearch";
    /**
     * 华为市场
     */
    public static final String huaweiAppMarketPackage = "com.huawei.appmarket";
    /**
     * 豌豆荚
     */
    public static final String wandoujiaPackage = "com.wandoujia.phoenix2";
    /**
     * 91手机助手
     */
    public static final String pandaSpacePackage = "com.dragon.android.pandaspace";
    /**
     * 安卓市场
     */
    public static final String hiapkMarketPackage = "com.hiapk.marketpho";
    /**
     * 应用汇
     */
    public static final String yingyonghuiMarketPackage = "com.yingyonghui.market";
    /**
     * 机锋市场
     */
    public static final String gfanMarketPackage = "com.mappn.gfan";
    /**
     * pp助手
     */
    public static final String ppAssistantPackage = "com.pp.assistant";
    /**
     * Oppo市场
     */
    public static final String oppoMarketPackage = "com.oppo.market";
    /**
     * 安智市场
     */
    public static final String goapkMarketPackage = "cn.goapk.market";
    /**
     * 中兴市场
     */
    public static final String zteMarketPackage = "zte.com.market";
    /**
     * 联想乐商店
     */
    public static final String lenovoAppStorePackage = "com.lenovo.leos.appstore";
    /**
     * 锤子市场
     */
    public static final String smartisanAppStorePackage = "com.smartisan.appstore";
    /**
     * 淘宝市场
     */
    public static final String taobaoAppCenterPackage = "com.taobao.appcenter";

    /**
     * Private and never called, so the class cannot be instantiated from outside and serves only
     * as a namespace for the constants above; reflection aside, no instance ever exists.
     */
    private MarketPackages() {
    }
}
