package cn.com.lorlatra.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.WhereBuilder;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cn.com.lorlatra.dao.AdDao;
import cn.com.lorlatra.dao.LocationInfoDao;
import cn.com.lorlatra.dao.PushSettingDao;
import cn.com.lorlatra.dao.ShopDao;
import cn.com.lorlatra.db.dbmodel.AdDbModel;
import cn.com.lorlatra.db.dbmodel.LocationInfoDbModel;
import cn.com.lorlatra.db.dbmodel.PushSettingDbModel;
import cn.com.lorlatra.helper.LocationServiceManager;
import cn.com.lorlatra.helper.SpUtil;
import cn.com.lorlatra.support.RegionUtils;
import standin.server.ApiStandInServer;

/** The background location service: recorded fixes, the region from the city, the coupon push. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    // SH0001 in R.raw.shop is at 31.232780, 121.475390; 0.0003 degrees of latitude is about 33 m.
    private static final double NEAR_LAT = 31.23308, NEAR_LON = 121.47539;

    private Application app;
    private ApiStandInServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // a main screen of an earlier test may have left the (static) service running
        LocationServiceManager.stopLocationService(app);
        // the xUtils database outlives a test (its DbManager is cached per DAO config)
        LocationInfoDao.getInstance().deleteAll();
        PushSettingDao.getInstance().deleteAll();
        ShopDao.getInstance().deleteAll();
        AdDao.getInstance().deleteAll();
        server = ApiStandInServer.start(0, new File("stubs/server-data"));
        System.setProperty("lorlatra.server_url", server.baseUrl());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        LocationServiceManager.stopLocationService(app);
        server.stop();
        System.clearProperty("lorlatra.server_url");
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        waitFor(what, true, condition);
    }

    private static void waitFor(String what, boolean idle, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            if (idle) shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static int rows() {
        List<LocationInfoDbModel> rows = LocationInfoDao.getInstance().findAll();
        return rows == null ? 0 : rows.size();
    }

    /** Starts the service and waits for the shops it loads and its first recorded fix. */
    private void start() throws InterruptedException {
        LocationServiceManager.startLocationService(app);
        // the first fix waits on the main looper until the shops are stored
        waitFor("shops from R.raw.shop", false, () -> ShopDao.getInstance().findAll() != null
                && ShopDao.getInstance().findAll().size() == 5);
        waitFor("first fix recorded", () -> rows() == 1);
    }

    /** The next fix, a minute later on the looper's clock. */
    private void nextFix(int expectedRows) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor("fix " + expectedRows, () -> rows() == expectedRows);
    }

    private static void storeSetting(int distance, int stayMinutes) {
        PushSettingDbModel setting = new PushSettingDbModel();
        setting.setId(1);
        setting.setRegionBlockCode("SH");
        setting.setDistance(distance);
        setting.setStayTime(stayMinutes);
        PushSettingDao.getInstance().save(setting);
    }

    @Test
    public void fixIsRecordedAndSetsTheRegionFromItsCity() throws Exception {
        LocationBridgeTest.setFix(app, 38.9, 121.6, "大连市");
        start();

        LocationInfoDbModel row = LocationInfoDao.getInstance().findAll().get(0);
        assertEquals(38.9, row.getLat(), 1e-9);
        assertEquals(121.6, row.getLon(), 1e-9);
        assertEquals("大连市", row.getCity());
        assertEquals("38.9", SpUtil.getStringOrEmpty(app, "LOCATION_LAT"));
        waitFor("region DL", () -> "DL".equals(RegionUtils.getRegionBlockCode()));
        // saving the region fetched its ads, titled with the region
        waitFor("DL ads", () -> {
            List<AdDbModel> ads = AdDao.getInstance().findAll();
            return ads != null && !ads.isEmpty() && "DL".equals(ads.get(0).getTitle());
        });
        assertTrue(server.couponPushes().isEmpty());
    }

    @Test
    public void stayNearAnOpenShopAsksForItsCouponOnce() throws Exception {
        storeSetting(200, 0);
        LocationBridgeTest.setFix(app, NEAR_LAT, NEAR_LON, "上海市");
        start();
        waitFor("coupon push", () -> server.couponPushes().size() == 1);
        Map<String, String> push = server.couponPushes().get(0);
        assertEquals("SH0001", push.get("shopId"));
        assertEquals("SH", push.get("regionBlockCode"));

        nextFix(2);
        Thread.sleep(1500);
        assertEquals(1, server.couponPushes().size());
    }

    @Test
    public void noPushBeforeTheStayTimeFarAwayOrAtADeletedShopAndStopEndsRecording() throws Exception {
        storeSetting(200, 1);
        LocationBridgeTest.setFix(app, NEAR_LAT, NEAR_LON, "上海市");
        start();
        nextFix(2); // a minute on the looper, but the stay is measured in real time: not yet 1 minute

        PushSettingDao.getInstance().deleteAll();
        storeSetting(20, 0); // the shop is about 33 m away
        nextFix(3);

        PushSettingDao.getInstance().deleteAll();
        storeSetting(200, 0);
        ShopDao.getInstance().updateByWhere(WhereBuilder.b("shopId", "=", "SH0001"), new KeyValue("delFlg", 1));
        nextFix(4); // a deleted shop is not an open shop
        Thread.sleep(1500);
        assertTrue(server.couponPushes().isEmpty());

        LocationServiceManager.stopLocationService(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        Thread.sleep(300);
        assertEquals(4, rows());
    }
}
