/*
 * Tests the bridge methods that read or change the app's own stores, caches, window and screens.
 * Each test builds a host activity, sends messages through the harness and reads the replies in
 * the order they were queued, then checks the stores, preferences, files or WebView script
 * directly. The dynamic-code test rebuilds the expected code from the token, the local minute and
 * the user id, using the helpers at the end of the class.
 */
package cn.com.lorlatra.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.TimeZone;

import cn.com.lorlatra.dao.LocationInfoDao;
import cn.com.lorlatra.dao.NotificationDao;
import cn.com.lorlatra.db.dbmodel.LocationInfoDbModel;
import cn.com.lorlatra.db.dbmodel.NotificationDbModel;
import cn.com.lorlatra.helper.CacheUtils;
import cn.com.lorlatra.helper.SpUtil;
import cn.com.lorlatra.store.UserInfoStore;
import cn.com.lorlatra.ui.activity.InnerWebBrowser;
import cn.com.lorlatra.ui.activity.main.MainActivity;

/** Bridge methods that answer from, or act on, the app's own data and screens. */
@RunWith(RobolectricTestRunner.class)
public class NativeAppTest extends BridgeHarness {

    @Test
    public void getAppVersionAnswersAndBadJsonOrUnknownMethodAnswerCodeMinusOne() {
        MainActivity main = main();
        call(main, "getAppVersion", "{}");
        assertEquals("0.1", reply().getString("version"));
        // Sent straight to the handler; the idle in the next call delivers its reply, so the three
        // code -1 replies come from unparsable text, an unknown method and params that are not an
        // object, in that order.
        new NativeApp(main).handler("not json", replies::add);
        call(main, "noSuchMethod", "{}");
        call(main, "getAppVersion", "5");
        for (int i = 0; i < 3; i++) {
            assertEquals(-1, reply().getIntValue("code"));
        }
    }

    @Test
    public void inith5PushesTheStoredNotificationsToThePage() {
        // A user id is stored and one notification saved before the page starts.
        UserInfoStore.getInstance().put("userId", "7");
        NotificationDbModel stored = new NotificationDbModel();
        stored.setId("n1");
        stored.setMsg("hello");
        NotificationDao.getInstance().save(stored);
        MainActivity main = main();
        // Retried until a script carrying the stored message runs on the main page.
        callUntilPageRuns(main, "inith5", "{}", "hello");
        assertTrue(lastScript(main), lastScript(main).contains("\"handlerName\":\"pushMessage\""));
        // Pushing the stored notifications also deletes them, and the call itself answers an empty
        // object.
        assertTrue(NotificationDao.getInstance().findAll().isEmpty());
        assertEquals(new JSONObject(), reply());
    }

    @Test
    public void cacheSizeCountsEveryCacheDirAndClearCacheEmptiesThem() throws IOException {
        // Mounted external storage makes getExternalCacheDir return a directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = main();
        call(main, "cacheSize", "{}");
        // The baseline absorbs any files the app already wrote to its caches.
        long before = reply().getLongValue("cacheSize");
        File internal = write(new File(main.getCacheDir(), "a.bin"), 100);
        File external = write(new File(main.getExternalCacheDir(), "b.bin"), 50);
        // Written one level down, so the count must walk subdirectories.
        File custom = write(new File(CacheUtils.getCacheDir(main), "sub/c.bin"), 25);
        call(main, "cacheSize", "{}");
        // 100 + 50 + 25 = 175 bytes more than the baseline.
        assertEquals(before + 175, reply().getLongValue("cacheSize"));

        call(main, "clearCache", "{}");
        assertFalse(internal.exists() || external.exists() || custom.exists());
        // clearCache empties the WebView's cache as well as the three directories.
        assertTrue(shadowOf(page(main)).wasClearCacheCalled());
        call(main, "cacheSize", "{}");
        // Zero, not the baseline, so the files that predate the test are removed as well.
        assertEquals(0, reply().getLongValue("cacheSize"));
    }

    @Test
    public void dynamicCodeIsBuiltFromTokenMinuteAndUserId() throws Exception {
        MainActivity main = main();
        long minute = minuteNow();
        call(main, "dynamicCode", "{\"userId\":1234,\"userToken\":\"tok-1\"}");
        String code = reply().getString("dynamicCode");
        // Either of the two minutes around the call is accepted, in case the minute changed while
        // the bridge was answering.
        assertTrue(code, code.equals(expectedCode(1234, "tok-1", minute))
                || code.equals(expectedCode(1234, "tok-1", minuteNow())));
    }

    @Test
    public void setKeyStoresUserAndPlainKeysAndGetKeyReadsThemBack() {
        InnerWebBrowser host = browser("about:blank");
        // An unset key and a request with no key both answer a null value; the two replies are
        // read in order.
        call(host, "getKey", "{\"key\":\"user\"}");
        call(host, "getKey", "{}");
        assertNull(reply().get("value"));
        assertNull(reply().get("value"));

        // The user key with an object value fills both UserInfoStore and the shared preferences.
        call(host, "setKey", "{\"key\":\"user\",\"value\":{\"userId\":\"42\",\"token\":\"t-42\"}}");
        call(host, "setKey", "{\"key\":\"theme\",\"value\":\"dark\"}");
        assertEquals("42", UserInfoStore.getInstance().getValue("userId"));
        assertEquals("42", SpUtil.getStringOrEmpty(host, "userId"));
        call(host, "getKey", "{\"key\":\"user\"}");
        assertEquals("t-42", reply().getJSONObject("value").getString("token"));
        call(host, "getKey", "{\"key\":\"theme\"}");
        // A plain key is read back as an object holding the value under the key's own name.
        assertEquals("dark", reply().getJSONObject("value").getString("theme"));
    }

    @Test
    public void setKeyShopsSavesThemAndGetKeyListsThem() {
        MainActivity main = main();
        // The second shop has no name; both are saved and listed back.
        call(main, "setKey", "{\"key\":\"shops\",\"value\":[{\"shopId\":\"S1\",\"shopName\":\"One\"},{\"shopId\":\"S2\"}]}");
        assertEquals("success", reply().getString("msg"));
        call(main, "getKey", "{\"key\":\"shops\"}");
        String shops = reply().getJSONArray("value").toJSONString();
        assertTrue(shops, shops.contains("\"shopId\":\"S1\"") && shops.contains("\"shopName\":\"One\"")
                && shops.contains("\"shopId\":\"S2\""));
        // A value that is not a list is refused with msg fail.
        call(main, "setKey", "{\"key\":\"shops\",\"value\":\"not a list\"}");
        assertEquals("fail", reply().getString("msg"));
    }

    @Test
    public void screenLightBrightensAndRestoresTheWindow() {
        MainActivity main = main();
        call(main, "screenLight", "{\"status\":1}");
        assertEquals(0.8f, main.getWindow().getAttributes().screenBrightness, 0.001f);
        call(main, "screenLight", "{\"status\":0}");
        // Status 0 sets -1, the window value that lets the system brightness apply again.
        assertEquals(-1f, main.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void clearEndsTheSession() {
        MainActivity main = main();
        UserInfoStore.getInstance().put("token", "t-1");
        SpUtil.putBoolean(main, "BIND_STATUS", true);
        SpUtil.putString(main, "userLevels", "gold");
        LocationInfoDao.getInstance().save(new LocationInfoDbModel());
        // clear wipes all four stores filled above: token, bind flag, user levels and saved
        // locations.
        call(main, "clear", "{}");
        assertNull(UserInfoStore.getInstance().getValue("token"));
        assertFalse(SpUtil.getBoolean(main, "BIND_STATUS"));
        assertEquals("", SpUtil.getStringOrEmpty(main, "userLevels"));
        assertTrue(LocationInfoDao.getInstance().findAll().isEmpty());
    }

    @Test
    public void openAppBringsTheMainScreenBack() {
        InnerWebBrowser inner = browser("about:blank");
        call(inner, "openApp", "{}");
        Intent next = shadowOf(inner).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        // The mask checks that both flags are set while allowing any others.
        assertEquals(flags, next.getFlags() & flags);
    }

    @Test
    public void dismissPageClosesThePageAndMainAppliesTheRouteOnResume() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Finishing the main page's load runs a script naming dynamicCodeStatus; waiting for it
        // means the page is ready.
        shadowOf(page(main)).getWebViewClient().onPageFinished(page(main), "file:///index.html");
        assertTrue(waitFor(500, () -> lastScript(main).contains("dynamicCodeStatus")));

        InnerWebBrowser inner = browser("about:blank");
        // The inner screen closes at once and only records the route as a pending task in
        // preferences.
        call(inner, "dismissPage", "{\"route\":\"#products\",\"params\":{\"id\":5}}");
        assertTrue(inner.isFinishing());
        assertTrue(SpUtil.getStringFromAppContext("DismissPageTask").contains("#products"));

        // The route is applied when the main screen resumes: the hash is set, the params are
        // stored under routeParams and the task is emptied.
        controller.pause().resume();
        assertEquals("javascript:window.location.hash=\"#products\"", lastScript(main));
        assertEquals("{\"id\":5}", SpUtil.getStringFromAppContext("routeParams"));
        assertEquals("", SpUtil.getStringFromAppContext("DismissPageTask"));
    }

    private static File write(File file, int bytes) throws IOException {
        file.getParentFile().mkdirs();
        // Writes zero bytes of the given length, creating parent directories first.
        return Files.write(file.toPath(), new byte[bytes]).toFile();
    }

    private static long minuteNow() {
        long now = System.currentTimeMillis();
        // Minutes since the epoch in local time: the zone offset at this instant, summer time
        // included, is added first; UTC+8 adds 28,800,000 ms, that is 480 minutes.
        return (now + TimeZone.getDefault().getOffset(now)) / 60000;
    }

    /** "39" + 7 hash digits h interleaved with the 9 digits of p0 * userId (p0: first non-zero of h). */
    private static String expectedCode(int userId, String token, long minute) throws Exception {
        byte[] sha = MessageDigest.getInstance("SHA-1")
                .digest((token + minute + "lorlatra-dynamic-code-key-01").getBytes(StandardCharsets.UTF_8));
        // Padding to 40 hex digits keeps leading zero bytes, so the first four characters are
        // always the digest's first two bytes.
        String hex = String.format("%040x", new java.math.BigInteger(1, sha));
        // Shifts bind tighter than |, so the four characters are packed into an int with the first
        // as the lowest byte; each is 48 to 102, so n is positive and at least 808464432 (four
        // zeros), always 9 or 10 digits.
        String n = String.valueOf(hex.charAt(0) | hex.charAt(1) << 8 | hex.charAt(2) << 16 | hex.charAt(3) << 24);
        String h = n.substring(n.length() - 7);
        String nonZero = h.replace("0", "");
        // With h 8464432, p0 is 8; an all-zero h gives 0.
        int p0 = nonZero.isEmpty() ? 0 : nonZero.charAt(0) - '0';
        // 8 times user id 1234 is 9872, padded to 000009872.
        String p = String.format("%09d", p0 * userId);
        // The 18 characters alternate hash and product digits; with the values above the code is
        // 398406040040938722.
        return "39" + h.substring(0, 2) + p.charAt(0) + h.charAt(2) + p.charAt(1) + h.charAt(3) + p.substring(2, 4)
                + h.charAt(4) + p.substring(4, 6) + h.charAt(5) + p.substring(6, 9) + h.charAt(6);
    }
}
