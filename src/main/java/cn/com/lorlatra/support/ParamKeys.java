/*
 * Holds string keys that these classes share. REGION_BLOCK_CODE is used as a preference key, as a
 * database column name and as a UserInfoStore key. Other entries serve as column names or store
 * keys. Changing a value changes every place that reads or writes it.
 */
package cn.com.lorlatra.support;

public class ParamKeys {

    public static final String VENDOR = "vendor";

    public static final String CONTENT = "content";

    public static final String STATUS = "status";

    public static final String COLOR = "color";

    public static final String RESULT = "result";

    public static final String TARGET_URL = "targetUrl";

    public static final String DESCRIPTION = "description";

    public static final String INNERWEB_MODEL = "innerwebmodel";

    /**
     * Used in RegionUtils as the shared-preferences key, as the column name in PushSetting and
     * shop where clauses, and as a UserInfoStore key in UserInfoHelper, so it must match the
     * column name exactly.
     */
    public static final String REGION_BLOCK_CODE = "regionBlockCode";

    /**
     * Matched with LIKE in ShopHelper.findShopByCity, so it must equal the shop table's column
     * name.
     */
    public static final String PROVINCE_DISTRICT = "provinceDistrict";

    public static final String REG_ID = "regId";

    public static final String TARGET_ID = "targetId";

    public static final String TARGET = "target";

    public static final String ERROR = "error";

    public static final String PAYMENT = "payment";

    /**
     * Key under which UserInfoHelper.getToken reads the stored token.
     */
    public static final String TOKEN = "token";

    /**
     * Key that UserInfoHelper.getBarcode reads from UserInfoStore.
     */
    public static final String BARCODE = "barcode";

    public static final String CARD = "card";

    public static final String REST_POINT = "restPoint";

    public static final String UPGRADE_END_DATE = "upgradeEndDate";

    public static final String GROUP_NAME = "groupName";

    public static final String TOTAL_COME_SHOP = "totalComeShop";

    public static final String ERROR_MSG = "errorMsg";

    public static final String KEY = "key";

    public static final String URL = "url";

    public static final String TEXT = "text";

    public static final String DATA = "data";

    public static final String MODE = "mode";

    public static final String TYPE = "type";

    public static final String VALUE = "value";

    public static final String TITLE = "title";

    public static final String IMAGE = "image";

    public static final String CODE = "code";

    public static final String LIST = "list";

    /**
     * Key that UserInfoHelper.getUserId reads from UserInfoStore.
     */
    public static final String USER_ID = "userId";

    public static final String START = "start";

    public static final String ONLINE = "online";

    public static final String VERSION = "version";

    public static final String PUSH_SETTING = "pushSetting";

    public static final String HTML_FILE_URL = "htmlFileUrl";

    public static final String DISPLAY_TYPE = "displayType";

    public static final String IMAGE_PATH = "imagePath";

    public static final String SHOP_NAME = "shopName";

    public static final String LATITUDE = "latitude";

    public static final String LONGITUDE = "longitude";

    /**
     * Second column searched by findShopByCity, OR'd with PROVINCE_DISTRICT.
     */
    public static final String ADDRESS = "address";

    public static final String CENTER = "center";

    public static final String PARAMS = "params";

    public static final String BOTTOM = "bottom";
}
