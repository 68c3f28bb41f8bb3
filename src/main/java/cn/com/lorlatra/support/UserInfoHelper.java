/*
 * Static readers over UserInfoStore. Token, barcode, user id and region code are read by fixed
 * keys. User group info is parsed from JSON stored under a key equal to the current region code.
 */
package cn.com.lorlatra.support;

import cn.com.pgy.bases.BaseHelper;
import cn.com.lorlatra.store.UserInfoStore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import timber.log.Timber;

public class UserInfoHelper extends BaseHelper {

    public static void clearUser() {
        UserInfoStore.getInstance().clear();
    }

    public static String getToken() {
        String storedToken = UserInfoStore.getInstance().getValue(ParamKeys.TOKEN);
        Timber.d("UserInfoHelper: %s", storedToken);
        return storedToken;
    }

    public static JSONObject getUserGroupInfo() {
        UserInfoStore userInfoStore = UserInfoStore.getInstance();
        String regionBlockCode = RegionUtils.getRegionBlockCode();
        // The region code itself is the store key, so each region keeps its own group entry.
        String userGroupInfo = userInfoStore.getValue(regionBlockCode);
        Timber.d("UserInfoHelper/regionBlockCode: %s, userGroupInfo: %s", regionBlockCode, userGroupInfo);
        return JSON.parseObject(userGroupInfo);
    }

    public static String getBarcode() {
        String barcode = UserInfoStore.getInstance().getValue(ParamKeys.BARCODE);
        Timber.d("UserInfoHelper: %s", barcode);
        return barcode;
    }

    public static String getUserId() {
        String userId = UserInfoStore.getInstance().getValue(ParamKeys.USER_ID);
        Timber.d("UserInfoHelper: %s", userId);
        return userId;
    }

    /**
     * Reads the code from UserInfoStore rather than from preferences as
     * RegionUtils.getRegionBlockCode does, so the two values can differ.
     */
    public static String getRegionBlockCode() {
        return UserInfoStore.getInstance().getValue(ParamKeys.REGION_BLOCK_CODE);
    }
}
