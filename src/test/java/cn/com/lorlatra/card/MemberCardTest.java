/*
 * Checks the membership card popup, PayPopupDialog, that the main screen shows for a signed-in
 * user, with an ApiStandInServer behind it. setUp stores what the page would store for a signed-in
 * SH user: region names, level texts, user id, token, barcode and group stats. Each test opens
 * MainActivity, takes the newest PayPopupDialog among the shown dialogs and checks its texts,
 * barcode, buttons and ads. Barcodes are read back by decoding the drawn bitmap with ZXing, so the
 * checks cover what is rendered, not just what is stored. Timed refreshes are driven by idling the
 * main looper for a Duration, and network results are polled with waitFor.
 */
package cn.com.lorlatra.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cn.com.lorlatra.R;
import cn.com.lorlatra.dao.AdDao;
import cn.com.lorlatra.db.dbmodel.AdDbModel;
import cn.com.lorlatra.helper.CodeGenerator;
import cn.com.lorlatra.helper.SpUtil;
import cn.com.lorlatra.model.InnerWebBrowserModel;
import cn.com.lorlatra.store.UserInfoStore;
import cn.com.lorlatra.ui.activity.InnerWebBrowser;
import cn.com.lorlatra.ui.activity.main.MainActivity;
import cn.com.lorlatra.ui.popup.PayPopupDialog;
import standin.server.ApiStandInServer;

@RunWith(RobolectricTestRunner.class)
public class MemberCardTest {

    /**
     * Stored as the user's barcode; expected both as the card number text and as the decoded
     * barcode.
     */
    private static final String CARD = "2100012345678";
    /**
     * Used for server requests and also as input to CodeGenerator for the dynamic codes.
     */
    private static final String TOKEN = "token-alice-0001";
    private ApiStandInServer server;

    @Before
    public void setUp() throws Exception {
        startServer("stubs/server-data");
        AdDao.getInstance().deleteAll(); // the xUtils database outlives a test

        // What the page stores for a logged-in user (StoreDataTask: "user" -> UserInfoStore, others -> SpUtil).
        SpUtil.putStringToAppContext("regionBlockCode", "SH");
        SpUtil.putStringToAppContext("regionBlocks", "{\"SH\":\"上海\"}");
        // Upgrade hints per region and level; the silver text is what the card shows for the
        // default group set below.
        SpUtil.putStringToAppContext("userLevels",
                "{\"SH\":{\"copper\":\"升级银卡\",\"silver\":\"再消费100元升级金卡\",\"gold\":\"已是最高等级\"}}");
        UserInfoStore user = UserInfoStore.getInstance();
        user.put("userId", "1001");
        user.put("token", TOKEN);
        user.put("barcode", CARD);
        // Default group; the tests that need another group or none overwrite the region entry.
        setGroup("银卡");
    }

    /**
     * Used again by the missing-ads test to restart the server on a rewritten copy of the data.
     */
    private void startServer(String dataDir) throws Exception {
        server = ApiStandInServer.start(0, new File(dataDir));
        System.setProperty("lorlatra.server_url", server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("lorlatra.server_url");
    }

    /**
     * The stats 5, 120 and 3 are the values the card test expects in its participation, credits
     * and coupons fields.
     */
    private static void setGroup(String groupName) {
        UserInfoStore.getInstance().put("SH", "{\"groupName\":\"" + groupName
                + "\",\"campaignJoinCount\":5,\"restPoint\":120,\"activedCoupons\":3}");
    }

    /**
     * setup runs the lifecycle to resume; the idle then runs posted tasks, which is when the card
     * shows.
     */
    private static MainActivity openMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Searches from the newest dialog down, so after main is reopened the new card is found rather
     * than an older one; if none was shown it fails the test.
     */
    private static PayPopupDialog card() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof PayPopupDialog) return (PayPopupDialog) shown.get(i);
        }
        throw new AssertionError("no card shown");
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Copies the ARGB pixels into a luminance source and binarizes it; MultiFormatReader tries the
     * barcode formats and throws if none is found. For a 300 by 100 bitmap that is a 30000-int
     * array.
     */
    private static String decode(Bitmap bm) throws Exception {
        int w = bm.getWidth(), h = bm.getHeight();
        int[] px = new int[w * h];
        bm.getPixels(px, 0, w, 0, 0, w, h);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, px)))).getText();
    }

    private static String barcode(Dialog d) throws Exception {
        // The barcode is drawn as the view's background, not its image, so the background drawable
        // is decoded.
        return decode(((BitmapDrawable) d.findViewById(R.id.user_bar_code).getBackground()).getBitmap());
    }

    /**
     * Up to 200 rounds of 50 ms, about 10 s, idling the looper after each sleep; the final assert
     * turns a timeout into a test failure.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void pageReady(MainActivity activity) {
        // The app's WebView wraps an android WebView; its client is called directly to simulate
        // the page finishing, which the card and ad clicks depend on.
        android.webkit.WebView web = (android.webkit.WebView) activity.getWebView().getView();
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///index.html");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cardShowsTheUsersLevelPointsCouponsAndBarcode() throws Exception {
        MainActivity activity = openMain();
        PayPopupDialog card = card();
        assertTrue(card.isShowing());
        assertEquals("银卡会员", text(card, R.id.user_level_text));
        ImageView icon = card.findViewById(R.id.user_level_icon);
        // The shadow records which resource created the drawable, which identifies the level icon.
        assertEquals(R.drawable.user_level_silver, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("再消费100元升级金卡", text(card, R.id.user_upgrade));
        assertEquals("5", text(card, R.id.participate_point_amounts));
        assertEquals("120", text(card, R.id.my_credits_amounts));
        assertEquals("3", text(card, R.id.active_coupon_amounts));
        assertEquals(CARD, text(card, R.id.user_card_no));
        assertEquals(CARD, barcode(card));
        // While the card shows, the main screen's background view stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.main_activity_bg).getVisibility());

        // A click enlarges the barcode (brighter screen), a click on the enlarged one restores it.
        card.findViewById(R.id.user_bar_code).performClick();
        ViewGroup bigger = card.findViewById(R.id.user_barcode_bigger_layout);
        assertEquals(View.VISIBLE, bigger.getVisibility());
        assertEquals(CARD, decode(((BitmapDrawable) ((ImageView) bigger.getChildAt(0)).getDrawable()).getBitmap()));
        // Enlarging sets window brightness to 0.8; -1 is the platform value for following the
        // system setting.
        assertEquals(0.8f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        bigger.performClick();
        assertEquals(View.GONE, bigger.getVisibility());
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0.001f);

        // Back while the barcode is enlarged closes the card and restores the brightness too.
        card.findViewById(R.id.user_bar_code).performClick();
        // Back is sent while the barcode is enlarged, to check that closing restores brightness
        // too.
        card.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(card.isShowing());
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    /**
     * The code depends on the user id, the token and the current minute, so tests compute it
     * around the moments the card refreshes.
     */
    private static String code(int userId) throws Exception {
        return CodeGenerator.generateCode(userId, TOKEN);
    }

    /** The card shows the user's code of the minute before or after (the clock is real). */
    private static String assertShowsCode(Dialog card, int userId, String codeBefore) throws Exception {
        String shown = barcode(card);
        assertTrue(shown, shown.equals(codeBefore) || shown.equals(code(userId)));
        return shown;
    }

    /**
     * Changes the stored user id, then moves the looper clock forward, so the next countdown tick
     * reads the new id.
     */
    private static void refresh(String userId, long seconds) {
        UserInfoStore.getInstance().put("userId", userId);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void dynamicCodeIsRefreshedEveryMinuteAndStopsWithoutAUser() throws Exception {
        // With dynamic codes on, the barcode holds a generated code while the card number text
        // stays CARD.
        SpUtil.putStringToAppContext("useDynamicCode", "true");
        // Computed before the card opens, so a minute boundary passing in between still matches
        // one of the two codes.
        String before = code(1001);
        openMain();
        PayPopupDialog card = card();
        assertShowsCode(card, 1001, before);
        assertEquals(CARD, text(card, R.id.user_card_no));
        before = code(1002);
        // After 59 s no refresh has run, so the barcode still holds 1001's code and cannot equal
        // 1002's.
        refresh("1002", 59);
        assertNotEquals(before, barcode(card));
        // Two more seconds, 61 in all, passes the minute and the refresh picks up 1002.
        refresh("1002", 2);
        String shown = assertShowsCode(card, 1002, before);

        // No user id: the countdown stops, and a user id stored later is not picked up by it.
        refresh(null, 61);
        // 121 s with a user id stored again still leaves the barcode unchanged, so the countdown
        // did not restart.
        refresh("1003", 121);
        assertEquals(shown, barcode(card));

        // The main screen opened again: its new card is the one refreshed.
        card.dismiss();
        openMain();
        PayPopupDialog next = card();
        // Reopening main built a new dialog instance; only that one is expected to refresh.
        assertNotEquals(card, next);
        before = code(1004);
        refresh("1004", 61);
        shown = assertShowsCode(next, 1004, before);

        // A dismissed card is no longer refreshed.
        next.findViewById(R.id.popup_close_btn).performClick();
        refresh("1005", 61);
        assertEquals(shown, barcode(next));
    }

    @Test
    public void storedCardAdsShowAndAClickOpensTheirTargetAndIsLogged() throws Exception {
        // The index of each url equals the redirectType given to the ad.
        String[] urls = {"#couponList", "https://example.com/promo", "https://example.com/app"};
        for (int i = 0; i < 3; i++) {
            // Each ad is SH, type card, open flag 0, with an open window reaching far into the
            // future so loading treats it as current; ids 301 to 303 map back to indexes in the
            // log check.
            AdDbModel ad = new AdDbModel();
            ad.setId(301 + i);
            ad.setTitle("SH");
            ad.setDisplayType("card");
            ad.setOpenFlg(0);
            ad.setOpenBeginDt(0);
            ad.setOpenEndDt(4102415999000L);
            // Image paths point at loopback port 1; the test checks only page counts, clicks and
            // logs.
            ad.setImagePath("http://127.0.0.1:1/ad" + i + ".png");
            ad.setRedirectType(i);
            ad.setRedirectUrl(urls[i]);
            // Banner type 2 is the type value later expected in each banner log.
            ad.setBannerType(2);
            AdDao.getInstance().saveOrUpdate(ad);
        }
        MainActivity activity = openMain();
        PayPopupDialog card = card();
        // The pager is the first child of the banner container.
        ViewPager pager = (ViewPager) ((ViewGroup) card.findViewById(R.id.pay_popup_banner)).getChildAt(0);
        assertEquals(3, pager.getAdapter().getCount());
        // The page is marked ready before the clicks, because the inner-page jump runs javascript
        // in the WebView.
        pageReady(activity);
        // With an offscreen limit of 3, all three pages exist as pager children, so children 0 to
        // 2 can be clicked.
        pager.setOffscreenPageLimit(3);
        shadowOf(Looper.getMainLooper()).idle();

        // redirectType 0: an inner page, loaded by the main screen through AD_JUMP_ACTION.
        pager.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(card.isShowing());
        android.webkit.WebView web = (android.webkit.WebView) activity.getWebView().getView();
        assertEquals("window.location.href='#couponList'", shadowOf(web).getLastEvaluatedJavascript());
        // 1: the in-app browser; 2: another app.
        pager.getChildAt(1).performClick();
        // The in-app browser gets its url in a parcelable model inside the data bundle.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(InnerWebBrowser.class.getName(), browser.getComponent().getClassName());
        InnerWebBrowserModel model = browser.getBundleExtra("data").getParcelable("INNER_WEB_MODEL");
        assertEquals(urls[1], model.getUrl());
        pager.getChildAt(2).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(urls[2], view.getDataString());

        // Logs may arrive in any order, so each one is matched back to its url through bannerId
        // minus 301.
        waitFor(() -> server.bannerLogs().size() == 3);
        for (Map<String, String> log : server.bannerLogs()) {
            int i = Integer.parseInt(log.get("bannerId")) - 301;
            assertEquals(urls[i], log.get("route"));
            assertEquals("1", log.get("statType"));
            assertEquals("2", log.get("type"));
        }
    }

    @Test
    public void missingCardAdsAreFetchedAndThenShown() throws Exception {
        // The stand-in's SH card ads, opened (openFlg 0, as AppHelper.loadCardAd asks).
        File data = Files.createTempDirectory("card-data").toFile();
        for (File f : new File("stubs/server-data").listFiles((d, n) -> n.endsWith(".json"))) {
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            Files.write(new File(data, f.getName()).toPath(),
                    text.replace("\"openFlg\": 1", "\"openFlg\": 0").getBytes(StandardCharsets.UTF_8));
        }
        // The server is restarted on the copy; the property then names the new port.
        server.stop();
        startServer(data.getPath());
        MainActivity activity = openMain();
        ViewPager placeholder = (ViewPager) ((ViewGroup) card().findViewById(R.id.pay_popup_banner)).getChildAt(0);
        // With the ad table emptied in setUp, the pager holds one placeholder page.
        assertEquals(1, placeholder.getAdapter().getCount());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wifi is set before a card with a pending ad load is shown, so the load runs and the
        // pager grows from one page to the two stub ads.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        PayPopupDialog card = new PayPopupDialog(activity);
        card.setCardNumber(CARD);
        card.setAdLoadPending(true);
        card.showPopup();
        ViewPager pager = (ViewPager) ((ViewGroup) card.findViewById(R.id.pay_popup_banner)).getChildAt(0);
        assertEquals(1, pager.getAdapter().getCount());
        waitFor(() -> pager.getAdapter().getCount() == 2); // the stand-in's two SH card ads
    }

    @Test
    public void payButtonsOpenAlipayOrWechatOfflinePayElseTheStore() throws Exception {
        // With neither pay app installed, each button starts a market details intent and shows a
        // toast asking to install the app.
        MainActivity activity = openMain();
        PayPopupDialog card = card();
        card.findViewById(R.id.ali_pay_layout).performClick();
        assertEquals("market://details?id=com.eg.android.AlipayGphone",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(ShadowToast.showedToast("请先安装支付宝"));
        card.findViewById(R.id.wechat_pay_layout).performClick();
        assertEquals("market://details?id=com.tencent.mm", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(ShadowToast.showedToast("请先安装微信"));
        // Clears the queued intents so the checks after installing see only new ones.
        shadowOf(activity).clearNextStartedActivities();

        install(activity, "com.eg.android.AlipayGphone");
        install(activity, "com.tencent.mm");
        // The provider is registered under the authority the second button queries; that button
        // then starts no activity, which the last assert checks.
        Robolectric.setupContentProvider(OfflinePay.class, "com.tencent.mm.sdk.comm.provider");
        card.findViewById(R.id.ali_pay_layout).performClick();
        Intent alipay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, alipay.getAction());
        assertEquals("alipayqr://platformapi/startapp?saId=20000056", alipay.getDataString());
        card.findViewById(R.id.wechat_pay_layout).performClick();
        assertEquals("content://com.tencent.mm.sdk.comm.provider/openOfflinePay?appid=wx0000000000000000&autoLogin=1",
                String.valueOf(OfflinePay.asked));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Registering the package with the shadow package manager makes the app see it as installed.
     */
    private static void install(MainActivity activity, String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** WeChat's offline-pay provider: answers retCode 1 (available). */
    public static class OfflinePay extends ContentProvider {
        static Uri asked;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            asked = uri;
            MatrixCursor cursor = new MatrixCursor(new String[]{"retCode"});
            cursor.addRow(new Object[]{1});
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void expiredLoginDismissesTheCardShowsTheLogoutDialogAndClearsTheUser() throws Exception {
        UserInfoStore.getInstance().put("token", "token-unknown");
        openMain();
        PayPopupDialog card = card();
        waitFor(() -> !card.isShowing());
        MaterialDialog logout = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(logout.isShowing());
        assertEquals("账号登出", logout.getTitleView().getText().toString());
        assertNull(UserInfoStore.getInstance().getValue("userId"));
        assertNull(UserInfoStore.getInstance().getValue("barcode"));
    }

    @Test
    public void pageReadyShowsTheCloseButtonWhichDismissesTheCard() {
        MainActivity activity = openMain();
        PayPopupDialog card = card();
        // The progress bar shows and the close button stays hidden until the page is ready.
        assertEquals(View.VISIBLE, card.findViewById(R.id.pay_popup_progress_bar).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.popup_close_btn).getVisibility());
        pageReady(activity);
        assertEquals(View.GONE, card.findViewById(R.id.pay_popup_progress_bar).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.popup_close_btn).getVisibility());
        card.findViewById(R.id.popup_close_btn).performClick();
        assertFalse(card.isShowing());
    }

    @Test
    public void noCardWithoutBarcodeOrGroupAndUnknownGroupShowsCopper() {
        // No barcode means no card; next, a barcode with no group entry for the region also means
        // no card.
        UserInfoStore.getInstance().put("barcode", null);
        openMain();
        assertNull(ShadowDialog.getLatestDialog());
        UserInfoStore.getInstance().put("barcode", CARD);
        UserInfoStore.getInstance().put("SH", null);
        openMain();
        assertNull(ShadowDialog.getLatestDialog());

        // A group name that has no level falls back to copper, with no upgrade line.
        setGroup("钻石卡");
        openMain();
        PayPopupDialog card = card();
        assertEquals("铜卡会员", text(card, R.id.user_level_text));
        ImageView icon = card.findViewById(R.id.user_level_icon);
        assertEquals(R.drawable.user_level_copper, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, card.findViewById(R.id.user_upgrade).getVisibility());

        // No level names for the region and a card number no barcode can hold: the card is still
        // shown, without the upgrade line, and a tap on its empty barcode opens the enlarged view.
        SpUtil.putStringToAppContext("userLevels", "{\"BJ\":{\"silver\":\"再消费100元升级金卡\"}}");
        setGroup("银卡");
        // The card number here cannot be encoded as a barcode, yet the card still shows and the
        // barcode view can still be tapped.
        UserInfoStore.getInstance().put("barcode", "会员卡");
        openMain();
        card = card();
        assertEquals("银卡会员", text(card, R.id.user_level_text));
        assertEquals(View.GONE, card.findViewById(R.id.user_upgrade).getVisibility());
        card.findViewById(R.id.user_bar_code).performClick();
        assertEquals(View.VISIBLE, card.findViewById(R.id.user_barcode_bigger_layout).getVisibility());
    }
}
