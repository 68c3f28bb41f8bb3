/*
 * Runs the app's server jobs against an ApiStandInServer: device init, the H5 url check, the ad
 * fetch, uploads on clear, log and coupon uploads, the user-group check and retries. Each test
 * gets its own server on a free port, which the app reaches through the lorlatra.server_url system
 * property. Each test seeds UserInfoStore, SpUtil and the DAOs, starts a job, then polls with
 * await. await idles the Robolectric main looper between real sleeps, so network threads and the
 * main-thread callbacks they post both move forward. A Timber tree keeps every log message and
 * throwable, which shows outcomes that are not exposed any other way.
 */
package cn.com.lorlatra.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.blankj.utilcode.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.xutils.DbManager;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import cn.com.lorlatra.api.banner.BannerLogBean;
import cn.com.lorlatra.bridge.AppVersionKeys;
import cn.com.lorlatra.bridge.CachePaths;
import cn.com.lorlatra.dao.AdDao;
import cn.com.lorlatra.dao.LocationInfoDao;
import cn.com.lorlatra.dao.PushSettingDao;
import cn.com.lorlatra.dao.VersionDao;
import cn.com.lorlatra.db.dbmodel.AdDbModel;
import cn.com.lorlatra.db.dbmodel.LocationInfoDbModel;
import cn.com.lorlatra.helper.AppHelper;
import cn.com.lorlatra.helper.SpUtil;
import cn.com.lorlatra.jsbridge.NativeApp;
import cn.com.lorlatra.model.NewAdModel;
import cn.com.lorlatra.store.UserInfoStore;
import cn.com.lorlatra.support.UserInfoHelper;
import cn.com.lorlatra.ui.activity.main.MainActivity;
import cn.com.lorlatra.ui.activity.splash.SplashActivity;
import cn.com.pgy.bases.BaseActivity;
import cn.jpush.android.api.JPushInterface;
import standin.server.ApiStandInServer;
import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    private static final File DATA = new File("stubs/server-data");
    /**
     * Replaced by the retry test, so tearDown stops whichever server is current.
     */
    private ApiStandInServer server;
    /**
     * Copy-on-write lists because the app may log from background threads while the test thread
     * reads the lists inside await predicates.
     */
    private final List<String> logs = new CopyOnWriteArrayList<>();
    private final List<Throwable> errors = new CopyOnWriteArrayList<>();
    /**
     * Records the message and any throwable at every priority; it is planted and uprooted per test
     * so trees do not pile up across tests.
     */
    private final Timber.Tree tree = new Timber.Tree() {
        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            logs.add(message);
            if (t != null) errors.add(t);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port; baseUrl carries it, and the property is set
        // before any job can read it.
        server = ApiStandInServer.start(0, DATA);
        System.setProperty("lorlatra.server_url", server.baseUrl());
        // Planted before any job starts, so messages logged early are not missed.
        Timber.plant(tree);
        // the xUtils database outlives the test's Application: start from empty tables
        AdDao.getInstance().deleteAll();
        PushSettingDao.getInstance().deleteAll();
        VersionDao.getInstance().deleteAll();
        LocationInfoDao.getInstance().deleteAll();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("lorlatra.server_url");
        Timber.uproot(tree);
    }

    /**
     * Checks done first, then idles the main looper and sleeps 50 ms, so tasks posted by network
     * threads run between checks; past the deadline it fails with the given label. The final idle
     * runs whatever the last step posted, so the asserts that follow see its effects. With 10_000
     * ms that is roughly 200 rounds before a timeout.
     */
    private void await(long millis, String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A null list counts as -1, which never equals an expected count, so a predicate keeps polling
     * instead of throwing.
     */
    private static int size(List<?> list) {
        return list == null ? -1 : list.size();
    }

    @Test
    public void initDeviceSavesSettingsChecksVersionFetchesAdsAndRegisterPushBindsDevice() throws Exception {
        // The bind is expected under regId reg-0001 with userId 1001, and region SH is set before
        // init runs.
        UserInfoStore.getInstance().put("regId", "reg-0001");
        UserInfoStore.getInstance().put("userId", "1001");
        SpUtil.putString(null, "regionBlockCode", "SH");
        // A real activity that serves as the context for initDevice and for the update dialog.
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();

        DeviceInitManager.Instance.getInstance().initDevice(activity);
        DeviceInitManager.Instance.getInstance().registerPush();
        await(10_000, "init data, ads and binding", () -> size(VersionDao.getInstance().findAll()) == 1
                && size(PushSettingDao.getInstance().findAll()) == 2 && size(AdDao.getInstance().findAll()) == 3
                && SpUtil.getBoolean(null, "BIND_STATUS"));

        assertEquals("0.2", VersionDao.getInstance().findAll().get(0).getAppAndroidVersion());
        // boundDevices is keyed by regId, and its value holds the fields the bind request sent.
        Map<String, String> bound = server.boundDevices().get("reg-0001");
        assertEquals("1001", bound.get("userId"));
        assertEquals("reg-0001", JPushInterface.getAlias(activity));
        // the version check runs 1 s later: 0.1 is behind 0.2, so the update dialog shows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The newest dialog is taken to be the update dialog; its text comes from the stubbed
        // version data.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Lorlatra 0.2: new H5 bundle", dialog.getContentView().getText().toString());
    }

    @Test
    public void h5CheckStoresRemoteUrlAndOnlineFlag() throws Exception {
        // Only the online flag is awaited; the url assert that follows relies on the url already
        // being stored once the flag is true.
        H5UrlChecker.Companion.getInstance().checkH5Url();
        await(10_000, "H5 url and flag", () -> SpUtil.getBoolean(null, AppVersionKeys.appVersionOnlineKey));

        // The expected url is built from this test's baseUrl, so it includes the port the server
        // picked in setUp.
        assertEquals(server.baseUrl() + "h5/index.html", SpUtil.getStringOrEmpty(null, AppVersionKeys.remoteUrlKey));
        assertTrue(SpUtil.getBoolean(null, AppVersionKeys.appVersionOnlineKey));
    }

    @Test
    public void adsAreStoredByRegionAndReadBackAsCardAndSplashAds() throws Exception {
        // Region DL picks the DL ads; every stored ad is later expected to carry DL as its title.
        SpUtil.putString(null, "regionBlockCode", "DL");
        byte[] startImage = Files.readAllBytes(Paths.get("stubs/server-data/ads/dl-start.png"));
        File image = new File(CachePaths.cacheDirPath + "203.jpg"); // where the DL start ad's image goes
        image.getParentFile().mkdirs();
        // Removed first so the length check in await cannot pass on a file left by an earlier run;
        // mkdirs makes sure the directory exists.
        image.delete();
        List<String> fetched = new CopyOnWriteArrayList<>();
        AdManager.Companion.getInstance().setAdFetchedListener(() -> fetched.add("card"));
        AdManager.Companion.getInstance().fetchAds();
        // A matching file length is a cheap sign that the download finished; the bytes are
        // compared in full afterwards.
        await(10_000, "ads and the start ad's image", () -> fetched.size() == 1 && image.length() == startImage.length);
        assertEquals(1, fetched.size()); // the listener tells about the card ads once

        List<AdDbModel> ads = AdDao.getInstance().findAll();
        assertEquals(3, ads.size());
        for (AdDbModel ad : ads) assertEquals("DL", ad.getTitle());
        NewAdModel card = AppHelper.loadCardAd();
        assertNotNull(card);
        assertTrue(card.getAdImgUrls().contains(server.baseUrl() + "files/ads/dl-1.png"));

        // the start ad, with the image downloaded beside it, is the splash ad
        assertArrayEquals(startImage, Files.readAllBytes(image.toPath()));
        // Built but never set up, so no lifecycle runs; loadSplashAd gets the bare activity and,
        // as the asserts show, stores the chosen ad on it.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).get();
        assertNotNull(AppHelper.loadSplashAd(splash));
        assertEquals(203, splash.getAd().getId());
        assertEquals("start", splash.getAd().getDisplayType());
    }

    @Test
    public void storedAdsOutliveARaisedDatabaseVersion() throws Exception {
        // A single saved row whose survival is checked after the version change.
        AdDbModel ad = new AdDbModel();
        ad.setId(301);
        ad.setTitle("SH");
        assertTrue(AdDao.getInstance().save(ad));
        // a new release raises the version of the app's database (BaseDao's config): the upgrade runs on the next call
        Method config = AdDao.class.getSuperclass().getDeclaredMethod("getDaoConfig");
        config.setAccessible(true);
        ((DbManager.DaoConfig) config.invoke(AdDao.getInstance())).setDbVersion(2);
        // The first call after the version change is the one that runs the upgrade; the row must
        // come back unchanged.
        List<AdDbModel> ads = AdDao.getInstance().findAll();
        assertEquals(1, size(ads));
        assertEquals("SH", ads.get(0).getTitle());
    }

    @Test
    public void clearUploadsSavedLocationsOnlyOnWifiAndDropsThemEitherWay() throws Exception {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // The connectivity service of Utils.getApp, on which the network type is set for each
        // round.
        ConnectivityManager cm = (ConnectivityManager) Utils.getApp().getSystemService(ConnectivityManager.class);
        UserInfoStore.getInstance().put("token", "token-alice-0001");
        LocationInfoDao.getInstance().save(new LocationInfoDbModel(38.91, 121.61, "Dalian", "2024-06-01 09:00:00"));
        // Mobile network first: clear must drop the saved row without uploading it and clear the
        // token.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        new NativeApp(activity).handler("{\"method\":\"clear\",\"params\":{}}", null);
        // A plain idle is enough here because no upload is expected in this round.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, LocationInfoDao.getInstance().findAll().size());
        assertNull(UserInfoHelper.getToken());

        LocationInfoDao.getInstance().save(new LocationInfoDbModel(31.23, 121.47, "Shanghai", "2024-06-01 10:00:00"));
        // Wifi in the second round: clear uploads before dropping.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        new NativeApp(activity).handler("{\"method\":\"clear\",\"params\":{}}", null);
        // Waits for any upload and then checks that exactly one arrived: the Shanghai row, without
        // the local id column, so the Dalian row dropped in the first round was never sent.
        await(10_000, "location upload", () -> server.locations().size() > 0);
        Map<String, Object> row = server.locations().get(0);
        assertEquals(1, server.locations().size());
        assertEquals("Shanghai", row.get("city"));
        assertEquals("2024-06-01 10:00:00", row.get("saveDate"));
        assertFalse(row.containsKey("id"));
        assertEquals(0, LocationInfoDao.getInstance().findAll().size());
        // With a default of true, only an explicitly stored false passes, so clear must have
        // written the flag.
        assertFalse(SpUtil.getBooleanWithDefault(null, "BIND_STATUS", true));
    }

    @Test
    public void pageLogBannerLogAndCouponPushReachTheServer() throws Exception {
        // One token serves all three calls; the coupon request is expected to carry it.
        UserInfoStore.getInstance().put("token", "token-alice-0001");
        PageLogUploader.Companion.getInstance().upload("#centerApp");
        BannerStatsApi.Companion.getInstance().uploadBannerLog(new BannerLogBean("101", "1", "1", "#shop"));
        CouponPushApi.Companion.getInstance().getCouponPush("shop-7", "SH");
        await(10_000, "logs and coupon push", () -> server.pageLogs().size() == 1
                && server.bannerLogs().size() == 1 && server.couponPushes().size() == 1);

        assertEquals("#centerApp", server.pageLogs().get(0).get("url"));
        Map<String, String> banner = server.bannerLogs().get(0);
        assertEquals("101", banner.get("bannerId"));
        assertEquals("1", banner.get("statType"));
        assertEquals("#shop", banner.get("route"));
        Map<String, String> coupon = server.couponPushes().get(0);
        assertEquals("shop-7", coupon.get("shopId"));
        assertEquals("token-alice-0001", coupon.get("token"));
    }

    /**
     * Seeds a signed-in SH user: token, user id, barcode, and the group stats stored as JSON under
     * the region key.
     */
    private static void signIn(String token) {
        UserInfoStore store = UserInfoStore.getInstance();
        store.put("token", token);
        store.put("userId", "1001");
        store.put("barcode", "100100100100");
        store.put("SH", "{\"groupName\":\"金卡\",\"restPoint\":10,\"activedCoupons\":1,\"campaignJoinCount\":2}");
        SpUtil.putString(null, "regionBlockCode", "SH");
    }

    @Test
    public void userGroupKeepsAValidUserAndLogsOutOnLoginExpired() throws Exception {
        signIn("token-alice-0001");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The success case is seen only through the app's log message, which the Timber tree
        // captures.
        await(10_000, "user group answer", () -> logs.contains("userGroupModel: 0  ok"));
        assertEquals("1001", UserInfoHelper.getUserId());
        // The first main screen is destroyed before the second one opens on the same shared
        // stores.
        main.pause().stop().destroy();

        signIn("token-unknown");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        await(10_000, "login expired", () -> UserInfoHelper.getUserId() == null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("账号登出", ((MaterialDialog) dialog).getTitleView().getText().toString());
        main.pause().stop().destroy();
    }

    @Test
    public void failedRequestIsRetriedWhileServerIsDownAndReportedWhenItStaysDown() throws Exception {
        // The port is kept so the server can come back at the same address the bind request uses.
        int port = server.port();
        server.stop();
        // Starting and stopping a second server gives a port with nothing listening, for a job
        // that must keep failing.
        ApiStandInServer gone = ApiStandInServer.start(0, DATA);
        String goneUrl = gone.baseUrl();
        gone.stop();
        UserInfoStore.getInstance().put("regId", "reg-retry");
        // registerPush runs while the property still names the stopped server's port; only the H5
        // check sees goneUrl.
        DeviceInitManager.Instance.getInstance().registerPush();
        System.setProperty("lorlatra.server_url", goneUrl);
        H5UrlChecker.Companion.getInstance().checkH5Url();

        Thread.sleep(1000);
        server = ApiStandInServer.start(port, DATA); // back before the first retry (3 s)
        await(8_000, "bind on retry", () -> SpUtil.getBoolean(null, "BIND_STATUS"));
        assertTrue(server.boundDevices().containsKey("reg-retry"));
        // The ":port" text tells the H5 check's IOException apart from errors of the bind retries
        // against the other port.
        String gonePort = ":" + Uri.parse(goneUrl).getPort();
        BooleanSupplier reported = () -> errors.stream().anyMatch(e -> e.getCause() instanceof java.io.IOException
                && String.valueOf(e.getCause().getMessage()).contains(gonePort));
        // the H5 check's server never comes back: after 3 retries the error is reported
        await(12_000, "reported error", reported);
        // After the reported failure no remote url has been stored.
        assertEquals("", SpUtil.getStringOrEmpty(null, AppVersionKeys.remoteUrlKey));
    }
}
