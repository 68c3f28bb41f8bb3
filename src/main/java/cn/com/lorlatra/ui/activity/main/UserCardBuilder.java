/*
 * Builds and shows the member card popup for MainActivity from stored user info and
 * SharedPreferences: tier title and icon, a region points label and upgrade text, counts, a logo
 * and, when enabled, a dynamic barcode kept fresh by MainActivityUtils' countdown. createCard is
 * the entry point; it remembers the activity and the resulting card. After the card is shown, the
 * builder requests user-group data and registers itself as the login-expired listener. On expiry
 * it dismisses the card, shows a logout notice on the remembered activity and clears the stored
 * user.
 */
package cn.com.lorlatra.ui.activity.main;

import android.text.TextUtils;
import android.view.View;

import cn.com.pgy.bases.BaseHelper;
import cn.com.lorlatra.R;
import cn.com.lorlatra.api.UserGroupManager;
import cn.com.lorlatra.application.Yoren;
import cn.com.lorlatra.support.HotUpdate;
import cn.com.lorlatra.support.RegionUtils;
import cn.com.lorlatra.support.UserInfoHelper;
import cn.com.lorlatra.ui.popup.PayPopupDialog;
import cn.com.lorlatra.helper.AppHelper;
import cn.com.lorlatra.helper.CodeGenerator;
import cn.com.lorlatra.helper.SpUtil;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class UserCardBuilder extends BaseHelper implements UserGroupManager.LoginExpiredListener {

    /**
     * Set by createCard; showLogoutDialog needs it, so createCard has to run before any expiry
     * callback.
     */
    private MainActivity mainActivity;
    /**
     * Result of the latest build, and null when that build returned null.
     */
    private PayPopupDialog cardView = null;

    public UserCardBuilder() {
    }

    /**
     * Returns null without showing anything when the barcode is empty, group info is missing or
     * groupName is null. The background view is hidden before the group checks, so it stays gone
     * after such a null return.
     */
    private PayPopupDialog buildUserCard(MainActivity activity) throws Exception {
        String userBarcode = UserInfoHelper.getBarcode();
        if (userBarcode.isEmpty()) {
            return null;
        }
        View bg = activity.findViewById(R.id.main_activity_bg);
        bg.setVisibility(View.GONE);

        PayPopupDialog userCardView = new PayPopupDialog(activity);

        JSONObject userLevelData = UserInfoHelper.getUserGroupInfo();

        if (userLevelData == null) {
            return null;
        }
        String groupName = userLevelData.getString("groupName");

        if (groupName == null) {
            return null;
        }

        // Any unrecognised tier name is shown as copper.
        switch (groupName) {
            case "铜卡":
                userCardView.setUserLevelTitle("铜卡会员");
                userCardView.setLevelDrawableRes(R.drawable.user_level_copper);
                break;
            case "银卡":
                userCardView.setUserLevelTitle("银卡会员");
                userCardView.setLevelDrawableRes(R.drawable.user_level_silver);
                break;
            case "金卡":
                userCardView.setUserLevelTitle("金卡会员");
                userCardView.setLevelDrawableRes(R.drawable.user_level_gold);
                break;
            default:
                userCardView.setUserLevelTitle("铜卡会员");
                userCardView.setLevelDrawableRes(R.drawable.user_level_copper);
                break;
        }

        String regionCode = RegionUtils.getRegionBlockCode();

        String regionBlocks = SpUtil.getString(activity, "regionBlocks", "");

        // regionBlocks is a JSON object from region code to name. For example, {"12":"East"} with
        // code "12" gives the label "(East)"; a code not in the map leaves the label unset.
        if (!TextUtils.isEmpty(regionBlocks) && !TextUtils.isEmpty(regionCode)) {
            JSONObject blocks = JSON.parseObject(regionBlocks);

            String regionName = blocks.getString(regionCode);

            if (regionName != null) {
                String pointLabel = String.format("(%s)", regionName);

                userCardView.setPointsLabel(pointLabel);
            }
        }

        userCardView.setUpgradeText(getLevelName(regionCode, userLevelData));
        userCardView.setParticipatePoints(userLevelData.getIntValue("campaignJoinCount"));

        // The first code is computed here; later codes come from the countdown started on the same
        // card.
        if (AppHelper.isDynamicCodeEnabled()) {

            String userId = UserInfoHelper.getUserId();
            String token = UserInfoHelper.getToken();
            String codeStr = CodeGenerator.generateCode(Integer.valueOf(userId), token);

            MainActivityUtils.startCountdown(activity, userCardView);

            userCardView.setBarcodeContent(codeStr);
        }

        userCardView.setCardNumber(userBarcode);
        userCardView.setMyCreditsValue(userLevelData.getIntValue("restPoint"));
        userCardView.setLogoUrl(activity.getLogoUrl());
        userCardView.setActiveCouponCount(userLevelData.getIntValue("activedCoupons"));

        // 查看是否有hot_update_image
        String btnImgName = SpUtil.getString(activity, "btnImgName", "");
        if (!TextUtils.isEmpty(btnImgName)) {
            // 存在
            String defaultRoot = HotUpdate.INSTANCE.getForLoadDir();
            String loadRoot = SpUtil.getString(activity, HotUpdate.INSTANCE.getLoadPathKey(), defaultRoot);
            String btnLogoPath = "file://" + loadRoot + "img/" + btnImgName;
            userCardView.setLogoUrl(btnLogoPath);
        }

        userCardView.showPopup();

        // Reached only after the card is shown, so the listener is never registered for a build
        // that returned null.
        registerCallback();

        return userCardView;
    }

    private void registerCallback() {
        UserGroupManager manager = UserGroupManager.Companion.getInstance();
        manager.requestUserGroup();
        manager.setTokenListener(this);
    }

    private void showLogoutDialog() {
        new MaterialDialog.Builder(mainActivity)
                .title("账号登出")
                .content("您的帐号被检测到在其他地方登录")
                .positiveText("确认")
                .build()
                .show();
    }

    /**
     * Exceptions from building, such as JSON parse errors or a non-numeric user id, are reported
     * and null is returned; cardView then keeps its previous value.
     */
    protected PayPopupDialog createCard(MainActivity mainActivity) {
        PayPopupDialog userCardView = null;
        this.mainActivity = mainActivity;
        try {
            userCardView = buildUserCard(mainActivity);
            cardView = userCardView;
        } catch (Exception e) {
            reportException(Yoren.INSTANCE.getContext(), e);
        }
        return userCardView;
    }

    /**
     * userLevels maps region code to an object with copper, silver and gold names. The result is
     * "" when either value is empty, the region has no entry or the tier is unknown. A switch on a
     * null String throws, and buildUserCard rejects a null groupName before calling this.
     */
    private String getLevelName(String regionCode, JSONObject userLevelData) {
        // regionCode 是地域id
        String userLevels = SpUtil.getString(Yoren.INSTANCE.getContext(), "userLevels", "");

        if (!TextUtils.isEmpty(userLevels) && !TextUtils.isEmpty(regionCode)) {
            JSONObject levelsMap = JSON.parseObject(userLevels);
            JSONObject levelNames = levelsMap.getJSONObject(regionCode);
            if (levelNames == null) {
                return "";
            }

            // 查看用户level
            String groupName = userLevelData.getString("groupName");

            switch (groupName) {
                case "铜卡":
                    return levelNames.getString("copper");

                case "银卡":
                    return levelNames.getString("silver");

                case "金卡":
                    return levelNames.getString("gold");
                default:
                    break;
            }
            return "";
        } else {
            return "";
        }
    }

    @Override
    public void onLoginExpired() {
        // The card may be null when the last build returned null or failed.
        if (cardView != null) {
            cardView.dismiss();
        }
        // The card is dismissed before the notice appears, and the user is cleared last.
        showLogoutDialog();
        UserInfoHelper.clearUser();
    }
}
