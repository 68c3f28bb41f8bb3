/*
 * Drives the page-facing location calls through NativeApp and checks the JSON replies, toasts and
 * started activities. Each test sets up its own permissions, the device's last known fix or a
 * cached location, and then sends a JSON request. call() runs the bridge and drains the main
 * looper, so the asserts can read results straight away. For StartNavi, chooseMap() opens the map
 * chooser, reads its rows, clicks one and hands back the single activity that click started.
 */
package cn.com.lorlatra.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cn.com.lorlatra.R;
import cn.com.lorlatra.helper.SpUtil;
import cn.com.lorlatra.jsbridge.NativeApp;
import cn.com.lorlatra.model.InnerWebBrowserModel;
import cn.com.lorlatra.s.datetime.DateUtil;
import cn.com.lorlatra.ui.activity.InnerWebBrowser;
import cn.com.lorlatra.ui.activity.main.MainActivity;
import cn.com.lorlatra.ui.popup.MapDialog;

/** getLocation and StartNavi as the page calls them through NativeApp. */
@RunWith(RobolectricTestRunner.class)
public class LocationBridgeTest {

    /**
     * Both permissions are always granted or denied together, so a test never depends on fine or
     * coarse location alone.
     */
    private static final String[] LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * The destination is 31.2,121.4, with shopName "Shop A" and address "Road 1". The route
     * asserts below expect these values percent-encoded, with spaces as %20.
     */
    private static final String NAVI = "{\"method\":\"StartNavi\",\"params\":{\"latitude\":31.2,"
            + "\"longitude\":121.4,\"shopName\":\"Shop A\",\"address\":\"Road 1\"}}";

    private Application app;
    private MainActivity activity;
    /**
     * Each bridge reply in arrival order. JUnit builds a new instance per test, so the list starts
     * empty in every test.
     */
    private final List<String> replies = new ArrayList<>();
    /**
     * Row texts of the last chooser in display order. chooseMap() clears and refills it each time,
     * so it holds only the most recent dialog.
     */
    private final List<String> rows = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume, so NativeApp gets a host
        // that can show dialogs and toasts.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Package-visible and static so that other location tests can place a device fix the same way.
     */
    static void setFix(Context context, double lat, double lon, String city) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // The time is set to now, so code that checks a fix's age sees a current one.
        fix.setTime(System.currentTimeMillis());
        Bundle extras = new Bundle();
        // The city travels in the fix's extras under "city", and the app reads it from there.
        extras.putString("city", city);
        fix.setExtras(extras);
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // This only sets the shadow's last known GPS location. No listener is called, so code must
        // query it to see the fix.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    private void call(String json) {
        // A fresh NativeApp is built on every call, and its callback appends to replies. The
        // looper is idled afterwards, so work posted to the main thread has finished before the
        // caller asserts.
        new NativeApp(activity).handler(json, replies::add);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void getLocationAnswersTheFix() {
        shadowOf(app).grantPermissions(LOCATION);
        setFix(app, 31.23, 121.47, "上海市");

        call("{\"method\":\"getLocation\",\"params\":{}}");

        // Exactly one reply, with the coordinates read back as text: 31.23 becomes "31.23".
        assertEquals(1, replies.size());
        JSONObject reply = JSON.parseObject(replies.get(0));
        assertEquals("31.23", reply.getString("lat"));
        assertEquals("121.47", reply.getString("lon"));
    }

    @Test
    public void getLocationWithoutFixAnswersErrorAndDeniedShowsToast() {
        shadowOf(app).grantPermissions(LOCATION);
        // With permission granted but no fix set, the single reply is an error object with code
        // "error" and message "unavailable".
        call("{\"method\":\"getLocation\",\"params\":{}}");
        assertEquals(1, replies.size());
        JSONObject error = JSON.parseObject(replies.get(0)).getJSONObject("error");
        assertEquals("error", error.getString("code"));
        assertEquals("unavailable", error.getString("message"));

        replies.clear();
        // The fix is placed after the denial, which shows that denial wins over an available fix:
        // no reply at all, only the never-ask toast.
        shadowOf(app).denyPermissions(LOCATION);
        setFix(app, 31.23, 121.47, "上海市");
        call("{\"method\":\"getLocation\",\"params\":{}}");
        assertTrue(replies.isEmpty());
        assertEquals(app.getString(R.string.location_neverask), ShadowToast.getTextOfLatestToast());
    }

    /** Opens the chooser, checks its rows and clicks the one with the given text. */
    private Intent chooseMap(String choice) {
        // Each call sends the full StartNavi request again, so every choice starts with a new
        // chooser dialog.
        call(NAVI);
        MapDialog dialog = (MapDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no map chooser", dialog);
        assertTrue(dialog.isShowing());
        RecyclerView list = dialog.findViewById(R.id.map_rec);
        // A RecyclerView creates its child rows only when it is measured and laid out. Without
        // this, getChildCount() would be 0 and no row could be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 2000);
        rows.clear();
        View chosen = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String text = ((TextView) row.findViewById(R.id.tv_menu_choice)).getText().toString();
            rows.add(text);
            if (text.equals(choice)) chosen = row;
        }
        // The click has to close the chooser before the started activity is read.
        chosen.performClick();
        assertTrue(!dialog.isShowing());
        // This takes the next queued intent from the application's shadow, so each call consumes
        // exactly one started activity.
        return shadowOf(app).getNextStartedActivity();
    }

    private static String webUrl(Intent intent) {
        // The in-app browser receives its page as an InnerWebBrowserModel, stored under
        // "INNER_WEB_MODEL" inside the "data" bundle extra.
        InnerWebBrowserModel model = intent.getBundleExtra("data").getParcelable("INNER_WEB_MODEL");
        return model.getUrl();
    }

    @Test
    public void startNaviListsMapsAndOpensTheChosenRoute() throws Exception {
        // Installing these two packages makes their map rows appear. The expected row order is
        // these two, then the web map, then cancel.
        for (String pkg : new String[]{"com.autonavi.minimap", "com.baidu.BaiduMap"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        shadowOf(app).grantPermissions(LOCATION);
        setFix(app, 31.25, 121.45, "上海市");

        Intent gaode = chooseMap(app.getString(R.string.gaode_map));
        assertEquals(List.of(app.getString(R.string.gaode_map), app.getString(R.string.baidu_map),
                app.getString(R.string.webview_map), app.getString(R.string.map_cancle)), rows);
        assertEquals("com.autonavi.minimap", gaode.getPackage());
        String route = gaode.getData().toString();
        // The start is the device fix 31.25,121.45 and the destination comes from NAVI. The shop
        // name is sent as sname and the address as dname.
        assertTrue(route, route.startsWith("androidamap://route?"));
        assertTrue(route, route.contains("slat=31.25&slon=121.45&sname=Shop%20A&dlat=31.2&dlon=121.4&dname=Road%201"));

        Intent baidu = chooseMap(app.getString(R.string.baidu_map));
        assertEquals("com.baidu.BaiduMap", baidu.getPackage());
        // The route's origin is the device fix. The region parameter must match the expected
        // encoded value exactly.
        assertTrue(baidu.getDataString(), baidu.getDataString().contains("origin=latlng:31.25,121.45"));
        assertTrue(baidu.getDataString(), baidu.getDataString().contains("region=%E4%B8%8A%E6%B5%B7%E5%B8%82"));

        Intent web = chooseMap(app.getString(R.string.webview_map));
        assertEquals(InnerWebBrowser.class.getName(), web.getComponent().getClassName());
        // The web route carries the start as fromcoord, the address as to, and the destination as
        // tocoord.
        assertTrue(webUrl(web), webUrl(web).contains("fromcoord=31.25,121.45&to=Road%201&tocoord=31.2,121.4"));
    }

    @Test
    public void startNaviReusesAFreshCachedFixAndRefreshesAnExpiredOne() {
        shadowOf(app).grantPermissions(LOCATION);
        // The cache lives in SpUtil under these keys. LOCATION_UPDATE holds the time of the cached
        // fix, formatted by DateUtil.
        SpUtil.putString(app, "LOCATION_LAT", "30.5");
        SpUtil.putString(app, "LOCATION_LON", "120.5");
        SpUtil.putString(app, "LOCATION_CITY", "杭州市");
        SpUtil.putString(app, "LOCATION_UPDATE", DateUtil.format(new DateTime().minusSeconds(20)));
        // no device fix: only the cache can place the start
        Intent web = chooseMap(app.getString(R.string.webview_map));
        assertTrue(webUrl(web), webUrl(web).contains("fromcoord=30.5,120.5&"));

        // Once the cached time is 2 minutes old and a device fix exists, the route starts from the
        // device fix. The freshness limit therefore lies somewhere between 20 seconds and 2
        // minutes.
        SpUtil.putString(app, "LOCATION_UPDATE", DateUtil.format(new DateTime().minusMinutes(2)));
        setFix(app, 31.25, 121.45, "上海市");
        web = chooseMap(app.getString(R.string.webview_map));
        assertTrue(webUrl(web), webUrl(web).contains("fromcoord=31.25,121.45&"));
        // Nothing else was started beyond the one web intent per chooser.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
