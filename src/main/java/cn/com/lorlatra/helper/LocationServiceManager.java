package cn.com.lorlatra.helper;

import android.content.Context;
import android.text.TextUtils;

import cn.com.pgy.bases.BaseHelper;
import cn.com.lorlatra.api.CouponPushApi;
import cn.com.lorlatra.bridge.LocationKeys;
import cn.com.lorlatra.bridge.PrefKeys;
import cn.com.lorlatra.dao.LocationInfoDao;
import cn.com.lorlatra.db.dbmodel.LocationInfoDbModel;
import cn.com.lorlatra.db.dbmodel.ShopDbModel;
import cn.com.lorlatra.s.datetime.DateUtil;
import cn.com.lorlatra.support.ParamKeys;
import cn.com.lorlatra.support.RegionUtils;
import cn.com.lorlatra.support.ShopHelper;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;

import org.joda.time.DateTime;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import timber.log.Timber;

/**
 * Background location while the main screen lives. Every fix (one a minute) is
 * <ul>
 * <li>saved as a LocationInfoDbModel row (uploaded later) and as the cached position
 * LOCATION_LAT/LON/CITY/UPDATE that the map navigation reuses;</li>
 * <li>used to set the region from the city, via the first shop whose district or address
 * contains it;</li>
 * <li>matched against the region's open shops: staying within the region's distance (metres) of
 * the same shop for the region's stay time (minutes) asks CouponPushApi for that shop's coupon
 * push, once per shop until the service is stopped.</li>
 * </ul>
 * The fix handling runs on one background thread, because it reads and writes the database.
 */
public class LocationServiceManager extends BaseHelper {

    static final long INTERVAL_MS = 60 * 1000L;

    private static AMapLocationClient client;
    private static Context appContext;
    private static volatile ExecutorService worker;

    // Guarded by STAY_LOCK.
    private static final Object STAY_LOCK = new Object();
    private static String stayShopId;
    private static long stayStartMillis;
    private static final Set<String> pushedShopIds = new HashSet<>();

    public static synchronized void startLocationService(Context context) {
        if (client != null) {
            return;
        }
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The shops (R.raw.shop) are stored on first use; the region and stay checks query them.
        if (!SpUtil.getBoolean(appContext, PrefKeys.firstSaveShop)) {
            ShopHelper.loadShopsAsync();
        }
        worker = Executors.newSingleThreadExecutor();
        client = new AMapLocationClient(appContext);
        client.setLocationListener(location -> {
            ExecutorService executor = worker;
            if (executor != null && location != null && location.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                try {
                    executor.execute(() -> onFix(location));
                } catch (RejectedExecutionException e) {
                    // stopped meanwhile
                }
            }
        });
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setOnceLocation(false);
        option.setInterval(INTERVAL_MS);
        client.setLocationOption(option);
        client.startLocation();
    }

    public static synchronized void stopLocationService(Context context) {
        if (client != null) {
            client.stopLocation();
            client.onDestroy();
            client = null;
        }
        if (worker != null) {
            ExecutorService executor = worker;
            worker = null;
            executor.shutdown();
        }
        synchronized (STAY_LOCK) {
            stayShopId = null;
            stayStartMillis = 0;
            pushedShopIds.clear();
        }
    }

    private static void onFix(AMapLocation location) {
        try {
            double lat = location.getLatitude();
            double lon = location.getLongitude();
            String city = location.getCity();
            String now = DateUtil.format(new DateTime());

            LocationInfoDao.getInstance().save(new LocationInfoDbModel(lat, lon, city, now));
            SpUtil.putString(appContext, LocationKeys.locationLat, String.valueOf(lat));
            SpUtil.putString(appContext, LocationKeys.locationLon, String.valueOf(lon));
            SpUtil.putString(appContext, LocationKeys.locationCity, city == null ? "" : city);
            SpUtil.putString(appContext, LocationKeys.locationUpdate, now);

            updateRegion(city);
            checkStay(lat, lon);
        } catch (Exception e) {
            reportStaticException(appContext, e);
        }
    }

    private static void updateRegion(String city) {
        if (TextUtils.isEmpty(city)) {
            return;
        }
        ShopDbModel shop = ShopHelper.findShopByCity(city);
        if (shop == null || TextUtils.isEmpty(shop.getRegionBlockCode())) {
            return;
        }
        // Saving also refetches the region's ads, so only a change of the stored region is saved.
        if (!shop.getRegionBlockCode().equals(SpUtil.getStringOrEmpty(appContext, ParamKeys.REGION_BLOCK_CODE))) {
            Timber.d("region of %s: %s", city, shop.getRegionBlockCode());
            RegionUtils.saveRegionBlockCode(shop.getRegionBlockCode());
        }
    }

    private static void checkStay(double lat, double lon) {
        synchronized (STAY_LOCK) {
            checkStayLocked(lat, lon);
        }
    }

    private static void checkStayLocked(double lat, double lon) {
        double maxDistance = RegionUtils.getDistanceOfRegion();
        double stayMinutes = RegionUtils.getStayTimeOfRegion();
        List<ShopDbModel> shops = ShopHelper.queryOpenShops();
        if (maxDistance < 0 || stayMinutes < 0 || shops == null) {
            stayShopId = null;
            return;
        }

        ShopDbModel nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (ShopDbModel shop : shops) {
            try {
                double distance = GeoUtils.distance(lon, lat,
                        Double.parseDouble(shop.getLongitude()), Double.parseDouble(shop.getLatitude()));
                if (distance <= maxDistance && distance < nearestDistance) {
                    nearest = shop;
                    nearestDistance = distance;
                }
            } catch (RuntimeException e) {
                // a shop without usable coordinates
            }
        }

        long nowMillis = System.currentTimeMillis();
        if (nearest == null || TextUtils.isEmpty(nearest.getShopId())) {
            stayShopId = null;
            return;
        }
        if (!nearest.getShopId().equals(stayShopId)) {
            stayShopId = nearest.getShopId();
            stayStartMillis = nowMillis;
        }
        if (nowMillis - stayStartMillis >= stayMinutes * 60 * 1000 && pushedShopIds.add(stayShopId)) {
            String region = nearest.getRegionBlockCode();
            if (TextUtils.isEmpty(region)) {
                region = RegionUtils.getRegionBlockCode();
            }
            Timber.d("stayed at shop %s, asking for its coupon push", stayShopId);
            CouponPushApi.Companion.getInstance().getCouponPush(stayShopId, region == null ? "" : region);
        }
    }
}
