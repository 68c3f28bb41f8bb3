package cn.com.lorlatra.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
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

    private static final String CARD = "2100012345678";
    private ApiStandInServer server;

    @Before
    public void setUp() throws Exception {
        // The stand-in's data, with its card ads opened (openFlg 0, as AppHelper.loadCardAd asks).
        File data = Files.createTempDirectory("card-data").toFile();
        for (File f : new File("stubs/server-data").listFiles((d, n) -> n.endsWith(".json"))) {
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            Files.write(new File(data, f.getName()).toPath(),
                    text.replace("\"openFlg\": 1", "\"openFlg\": 0").getBytes(StandardCharsets.UTF_8));
        }
        server = ApiStandInServer.start(0, data);
        System.setProperty("lorlatra.server_url", server.baseUrl());

        // What the page stores for a logged-in user (StoreDataTask: "user" -> UserInfoStore, others -> SpUtil).
        SpUtil.putStringToAppContext("regionBlockCode", "SH");
        SpUtil.putStringToAppContext("regionBlocks", "{\"SH\":\"上海\"}");
        SpUtil.putStringToAppContext("userLevels",
                "{\"SH\":{\"copper\":\"升级银卡\",\"silver\":\"再消费100元升级金卡\",\"gold\":\"已是最高等级\"}}");
        UserInfoStore user = UserInfoStore.getInstance();
        user.put("userId", "1001");
        user.put("token", "token-alice-0001");
        user.put("barcode", CARD);
        setGroup("银卡");
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("lorlatra.server_url");
    }

    private static void setGroup(String groupName) {
        UserInfoStore.getInstance().put("SH", "{\"groupName\":\"" + groupName
                + "\",\"campaignJoinCount\":5,\"restPoint\":120,\"activedCoupons\":3}");
    }

    private static MainActivity openMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static PayPopupDialog card() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PayPopupDialog);
        return (PayPopupDialog) dialog;
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static String decode(Bitmap bm) throws Exception {
        int w = bm.getWidth(), h = bm.getHeight();
        int[] px = new int[w * h];
        bm.getPixels(px, 0, w, 0, 0, w, h);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, px)))).getText();
    }

    private static String barcode(Dialog d) throws Exception {
        return decode(((BitmapDrawable) d.findViewById(R.id.user_bar_code).getBackground()).getBitmap());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void pageReady(MainActivity activity) {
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
        assertEquals(R.drawable.user_level_silver, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("再消费100元升级金卡", text(card, R.id.user_upgrade));
        assertEquals("5", text(card, R.id.participate_point_amounts));
        assertEquals("120", text(card, R.id.my_credits_amounts));
        assertEquals("3", text(card, R.id.active_coupon_amounts));
        assertEquals(CARD, text(card, R.id.user_card_no));
        assertEquals(CARD, barcode(card));
        assertEquals(View.GONE, activity.findViewById(R.id.main_activity_bg).getVisibility());

        // A click enlarges the barcode (brighter screen), a click on the enlarged one restores it.
        card.findViewById(R.id.user_bar_code).performClick();
        ViewGroup bigger = card.findViewById(R.id.user_barcode_bigger_layout);
        assertEquals(View.VISIBLE, bigger.getVisibility());
        assertEquals(CARD, decode(((BitmapDrawable) ((ImageView) bigger.getChildAt(0)).getDrawable()).getBitmap()));
        assertEquals(0.8f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        bigger.performClick();
        assertEquals(View.GONE, bigger.getVisibility());
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
    }
}
