/*
 * Drives the share, sign-in and payment bridge calls through NativeApp and checks how each one
 * answers. The checks cover menu dialogs and their rows, the QR code, the clipboard, toasts,
 * started intents and the JSON answers given to the page. Tests install fake apps in the shadow
 * package manager to switch between the WeChat-present and WeChat-absent paths. They also replace
 * the static PayTask.gateway to script Alipay results. Answers collect in one shared list, and
 * awaitAnswer() consumes them first in, first out, polling while the main looper runs. This lets
 * answers that arrive after call() returns still be checked.
 */
package cn.com.lorlatra.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.com.lorlatra.R;
import cn.com.lorlatra.bean.CountBean;
import cn.com.lorlatra.bus.RxBus;
import cn.com.pgy.bases.BaseActivity;
import cn.com.lorlatra.helper.SpUtil;
import cn.com.lorlatra.jsbridge.NativeApp;
import cn.com.lorlatra.ui.activity.InnerWebBrowser;
import cn.com.lorlatra.ui.activity.main.MainActivity;
import cn.com.lorlatra.wxapi.WXPayEntryActivity;

@RunWith(RobolectricTestRunner.class)
public class PayShareBridgeTest {

    /**
     * A WeChat pay request. Only its appid is checked: it must be stored under "wxPayAppid" before
     * WeChat is opened.
     */
    private static final String PAY = "{\"appid\":\"wxpay1\",\"partnerid\":\"p\",\"prepayid\":\"pp\","
            + "\"packageValue\":\"Sign=WXPay\",\"noncestr\":\"n\",\"timestamp\":\"1\",\"sign\":\"s\"}";

    private MainActivity page;
    /**
     * Filled by the bridge callback of every host in a test, including secondary browsers, and
     * drained in order by awaitAnswer().
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() {
        page = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Startup work is drained first, and its started intents are cleared. Otherwise
        // getNextStartedActivity() could return an intent launched by the main screen itself
        // rather than by the call under test.
        idle();
        shadowOf(page).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        // The gateway is static and tests replace it, so it is put back to the unpaid default,
        // which answers resultStatus "6001". Without this, a later test would inherit a scripted
        // result.
        PayTask.gateway = PayTask.UNPAID;
    }

    @Test
    public void snsShareShowsMenuAndQrCodeCopiesLinkAndAnswersTheShareResult() throws Exception {
        String url = "https://lorlatra.cn/coupon/42";
        String share = "{\"type\":\"center\",\"content\":{\"targetUrl\":\"" + url
                + "\",\"text\":\"T\",\"wechatAppId\":\"wxid\",\"wechatAppSecret\":\"sec\"}}";
        // The "center" share shows three rows plus a QR code image in the same dialog.
        RecyclerView menu = openShareDialog(page, share, R.id.lawson_share_recyclerview);
        assertEquals(3, menu.getAdapter().getItemCount());
        assertEquals(page.getString(R.string.wechat), rowText(menu, 0));
        assertEquals(page.getString(R.string.wechat_moment), rowText(menu, 1));
        assertEquals(page.getString(R.string.copy_link), rowText(menu, 2));
        Bitmap qr = ((BitmapDrawable) ((ImageView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.lawson_qrcode)).getDrawable()).getBitmap();
        // The QR bitmap is decoded back to text with ZXing, using its ARGB pixels as luminance.
        // This proves the code encodes exactly the targetUrl.
        int[] px = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals(url, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText());

        // Copy link puts the URL on the clipboard and closes the share dialog.
        click(menu, 2);
        ClipboardManager clipboard = page.getSystemService(ClipboardManager.class);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Bottom menu: WeChat and Moments; without WeChat only a toast.
        menu = openShareDialog(page, share.replace("center", "bottom"), R.id.share_rec);
        // The bottom menu has only two rows. WeChat is not installed yet, so tapping the first row
        // gives only a toast and no answer.
        assertEquals(2, menu.getAdapter().getItemCount());
        click(menu, 0);
        assertEquals(page.getString(R.string.please_install_wechat), ShadowToast.getTextOfLatestToast());
        assertTrue(answers.isEmpty());

        // With WeChat the share service answers (it can't share here); also from the secondary browser.
        installApp("com.tencent.mm", false);
        // The share is opened from an InnerWebBrowser host to show that the secondary browser
        // wires the same menu. Its answer still lands in the shared list. The literal "faild" is
        // the value the page receives.
        click(openShareDialog(Robolectric.buildActivity(InnerWebBrowser.class).setup().get(), share,
                R.id.lawson_share_recyclerview), 1);
        assertEquals("faild", awaitAnswer().getString("value"));
    }

    @Test
    public void wechatShareWithoutTheSecretOrTheTargetUrlAnswersFaildAndClosesTheLoading() {
        // Both requests lack a required field, the secret first and then the targetUrl. Each must
        // still answer "faild" and close the loading dialog, which is the latest dialog after the
        // click.
        installApp("com.tencent.mm", false);
        click(openShareDialog(page, "{\"type\":\"bottom\",\"content\":{\"targetUrl\":\"https://lorlatra.cn/c\","
                + "\"wechatAppId\":\"wxid\"}}", R.id.share_rec), 0);
        assertEquals("faild", awaitAnswer().getString("value"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        click(openShareDialog(page, "{\"type\":\"bottom\",\"content\":{\"wechatAppId\":\"wxid\","
                + "\"wechatAppSecret\":\"sec\"}}", R.id.share_rec), 1);
        assertEquals("faild", awaitAnswer().getString("value"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void socialLoginAnswersWhatTheSignInServiceGives() {
        // Without WeChat, a toast and one error answer. The isEmpty check after awaitAnswer()
        // proves only one answer came.
        call("socialLogin", "{\"vendor\":\"wechat\",\"wechatAppId\":\"wxid\",\"wechatAppSecret\":\"sec\"}");
        assertEquals(page.getString(R.string.please_install_wechat), ShadowToast.getTextOfLatestToast());
        assertEquals("errorMsg", awaitAnswer().getString("error"));
        assertTrue(answers.isEmpty());

        installApp("com.tencent.mm", false);
        call("socialLogin", "{\"vendor\":\"wechat\",\"wechatAppId\":\"wxid\",\"wechatAppSecret\":\"sec\"}");
        // This advances the looper clock by 2 seconds so delayed sign-in work can run and answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("errorMsg", awaitAnswer().getString("error"));
    }

    @Test
    public void alipayPassesTheOrderAndAnswersTheResultMap() {
        // With the default gateway, the answer carries resultStatus "6001".
        call("alipay", "{\"orderInfo\":\"order-1\"}");
        assertEquals("6001", awaitAnswer().getString("resultStatus"));

        List<String> orders = new ArrayList<>();
        // The scripted gateway records each order string and returns a result map. The answer must
        // be that map as JSON, and orderInfo must pass through unchanged.
        PayTask.gateway = (activity, order) -> {
            orders.add(order);
            Map<String, String> paid = new HashMap<>();
            paid.put("resultStatus", "9000");
            paid.put("result", "ok");
            return paid;
        };
        call("alipay", "{\"orderInfo\":\"order-2\"}");
        JSONObject paid = awaitAnswer();
        assertEquals("9000", paid.getString("resultStatus"));
        assertEquals("ok", paid.getString("result"));
        assertEquals("order-2", orders.get(0));

        // A null result from the gateway is answered as {"fail":"fail"}.
        PayTask.gateway = (activity, order) -> null;
        call("alipay", "{\"orderInfo\":\"order-3\"}");
        assertEquals("fail", awaitAnswer().getString("fail"));
    }

    @Test
    public void wechatPayAnswersThePayResultWeChatReturns() {
        // WeChat as the pay SDK checks it before sending: its signing certificate and its pay entry.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // The pay SDK checks WeChat's signing certificate before sending. The expected signature
        // is read by reflection from a static field of the SDK class, so the fake package passes
        // that check.
        wechat.signatures = new Signature[]{new Signature((String) ReflectionHelpers.getStaticField(
                ReflectionHelpers.loadClass(getClass().getClassLoader(), "com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE"))};
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = "com.tencent.mm";
        wechat.applicationInfo.metaData = new Bundle();
        // This metadata names the pay entry activity that the SDK launches inside WeChat.
        wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
        shadowOf(page.getPackageManager()).installPackage(wechat);
        call("wechatPay", PAY);
        assertEquals("wxpay1", SpUtil.getStringFromAppContext("wxPayAppid"));
        // The call only opens WeChat's pay entry and gives no answer yet. The answer has to wait
        // for WeChat's response.
        assertEquals("com.tencent.mm.PayEntry", shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(answers.isEmpty());

        // WeChat hands the PayResp to <package>.wxapi.WXPayEntryActivity through its SDK channel.
        PayResp resp = new PayResp();
        // errCode -2 is carried through unchanged. The token key marks the bundle as one the SDK
        // channel accepts.
        resp.errCode = -2;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = page.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.bundle = bundle;
        // The SDK sends through the application context, so the resulting intent is read from the
        // application's shadow, not the activity's.
        MMessageActV2.send(page.getApplication(), args);
        Intent fromWeChat = shadowOf(page.getApplication()).getNextStartedActivity();
        // The pay entry activity is built from WeChat's intent. It must relay the errCode to the
        // waiting page and finish itself.
        ActivityController<WXPayEntryActivity> entry = Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat).setup();
        assertEquals(-2, awaitAnswer().getIntValue("errCode"));
        assertTrue(entry.get().isFinishing());
    }

    @Test
    public void wechatPayThatIsNotSentAnswersAnErrorAndNotALaterPayment() {
        // With WeChat absent, the pay request fails at once with errCode -1. A CountBean posted on
        // the RxBus afterwards must not produce a second answer for this request.
        call("wechatPay", PAY);
        assertEquals(-1, awaitAnswer().getIntValue("errCode"));
        RxBus.getDefault().post(new CountBean().setCount(0));
        idle();
        assertTrue(answers.isEmpty());
    }

    @Test
    public void doPayOpensThePayAppOrTheStore() {
        installApp("com.eg.android.AlipayGphone", false);
        // With the Alipay app installed, doPay opens the given URL in an ACTION_VIEW intent.
        call("doPay", "{\"vendor\":\"alipay\",\"url\":\"alipays://platformapi/startapp?appId=1\"}");
        Intent alipay = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, alipay.getAction());
        assertEquals("alipays://platformapi/startapp?appId=1", alipay.getDataString());

        call("doPay", "{\"vendor\":\"yizhifu\",\"url\":\"x\"}");
        // With no app installed for the vendor, it opens the store page for the app and shows an
        // install toast.
        assertEquals("market://details?id=com.chinatelecom.bestpayclient", shadowOf(page).getNextStartedActivity().getDataString());
        assertEquals(page.getString(R.string.plz_install_yizhifu), ShadowToast.getTextOfLatestToast());

        // WeChat is installed with a launcher activity, and the started intent's component is
        // expected to be in WeChat's package.
        installApp("com.tencent.mm", true);
        call("doPay", "{\"vendor\":\"wechat\"}");
        Intent wechat = shadowOf(page).getNextStartedActivity();
        assertNotNull("WeChat is opened when installed", wechat);
        assertEquals("com.tencent.mm", wechat.getComponent().getPackageName());
    }

    @Test
    public void h5PayInterceptionLetsOrdinaryUrlsThrough() {
        com.tencent.smtt.sdk.WebView web = page.getWebView();
        // Ordinary web URLs return false, so the WebView loads them itself and nothing is started.
        // A tel: URL is taken over and handed out as an intent with the same data.
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(web, "https://lorlatra.cn/shop"));
        assertNull(shadowOf(page).getNextStartedActivity());
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, "tel:10086"));
        assertEquals("tel:10086", shadowOf(page).getNextStartedActivity().getDataString());

        com.tencent.smtt.sdk.WebView inner = Robolectric.buildActivity(InnerWebBrowser.class).setup().get().getWebView();
        // The secondary browser's client must also let an ordinary URL through.
        assertFalse(inner.getWebViewClient().shouldOverrideUrlLoading(inner, "https://lorlatra.cn/b"));
    }

    private RecyclerView openShareDialog(BaseActivity host, String params, int menuId) {
        call(host, "snsShare", params);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The share dialog must be the latest dialog and must be showing when the call returns.
        assertTrue(dialog != null && dialog.isShowing());
        RecyclerView menu = dialog.findViewById(menuId);
        // The menu is measured 600 wide and at most 600 tall, then laid out to its measured
        // height. This makes view holders exist for findViewHolderForAdapterPosition().
        menu.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST));
        menu.layout(0, 0, 600, menu.getMeasuredHeight());
        return menu;
    }

    private static String rowText(RecyclerView menu, int position) {
        // Works only for positions that are laid out, which openShareDialog() ensures.
        return ((TextView) menu.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.share_tv)).getText().toString();
    }

    private void click(RecyclerView menu, int position) {
        menu.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Idling runs whatever the click posted before the caller asserts.
        idle();
    }

    private void installApp(String packageName, boolean launcher) {
        ShadowPackageManager pm = shadowOf(page.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // An ApplicationInfo is attached so lookups of the app's info find the package, not only
        // its name.
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        pm.installPackage(info);
        if (launcher) {
            // An optional activity named <package>.Main with a MAIN/LAUNCHER filter gives the
            // package a launcher entry.
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            pm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, filter);
        }
    }

    private void call(String method, String params) {
        call(page, method, params);
    }

    private void call(BaseActivity host, String method, String params) {
        // The params text is inserted as raw JSON into the request envelope, so callers must pass
        // a complete JSON value.
        new NativeApp(host).handler("{\"method\":\"" + method + "\",\"params\":" + params + "}", answers::add);
        idle();
    }

    private JSONObject awaitAnswer() {
        // Polls up to 100 times, 100 ms apart (about 10 seconds of wall time), idling the looper
        // each round. It stops at the first answer.
        for (int i = 0; i < 100 && answers.isEmpty(); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        assertFalse("the page got no answer", answers.isEmpty());
        // Removes the oldest answer, so any further answers stay queued for the next awaitAnswer()
        // or isEmpty() check.
        return JSON.parseObject(answers.remove(0));
    }

    private static void idle() {
        // This runs only tasks due now and never advances the looper clock. Delayed work needs
        // idleFor().
        shadowOf(Looper.getMainLooper()).idle();
    }
}
