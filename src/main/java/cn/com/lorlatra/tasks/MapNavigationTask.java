/*
 * Offers a route from the device's position to coordinates and an address given in the request,
 * through an installed map app or a web map page. run reads the target, checks which map apps are
 * installed, then either restores a recent cached device fix from SpUtil or requests permission
 * and an AMap fix. Both paths end in showMapMenu, which builds a bottom dialog listing the
 * available choices. A click dispatches on the label text to one route builder, and each builder
 * returns silently when deviceLocation is null. Failures in run and in the route builders go to
 * reportException.
 */
package cn.com.lorlatra.tasks;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.pgy.bases.BaseActivity;
import cn.com.lorlatra.R;
import cn.com.lorlatra.helper.SpUtil;
import cn.com.lorlatra.helper.ToastUtils2;
import cn.com.lorlatra.helper.WebBrowserIntents;
import cn.com.lorlatra.s.datetime.DateUtil;
import cn.com.lorlatra.jsinterface.Message;
import cn.com.lorlatra.model.LatLng;
import cn.com.lorlatra.ui.DividerItemDecoration;
import cn.com.lorlatra.ui.recycler.BaseRecyclerAdapter;
import cn.com.lorlatra.ui.recycler.ViewHolder;
import cn.com.lorlatra.ui.popup.MapDialog;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.blankj.utilcode.util.AppUtils;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import timber.log.Timber;

/**
 * @类说明：地图-导航
 */
public class MapNavigationTask extends BaseTask {
    /**
     * Replaced by each showMapMenu call; the click listener dismisses it after any choice.
     */
    private MapDialog mapDialog;
    /**
     * Created when permission is granted; the listener stops and destroys it on its first
     * callback.
     */
    private AMapLocationClient locationClient;
    /**
     * Default options; once mode is not set here, so the request ends because the listener stops
     * the client after one callback.
     */
    private AMapLocationClientOption clientOption = new AMapLocationClientOption();
    /**
     * Stops and destroys the client on the first callback. A good fix stores the device city and
     * position in city and deviceLocation, then shows the menu. A failed fix shows nothing.
     */
    private AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            locationClient.stopLocation();
            locationClient.onDestroy();
            if (aMapLocation != null && aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                // 定位成功回调信息，设置相关消息
                city = aMapLocation.getCity();
                deviceLocation = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                // Shown from the location callback here; the cached path in run shows it directly
                // instead.
                showMapMenu();
            }
        }
    };
    /**
     * Set in run and URL-encoded into each route URI as its source application or referer.
     */
    private String appName;
    /**
     * Set in run from the installed-app checks; these flags decide which app entries buildMapMenu
     * adds.
     */
    private boolean hasGaodeMap = false;
    private boolean hasBaiduMap = false;
    /**
     * targetLocation holds the request's latitude and longitude. deviceLocation holds the device
     * fix, fresh or cached. Each route builder below uses them as start or end.
     */
    private LatLng targetLocation = null;
    private LatLng deviceLocation = null;
    /**
     * Comes from the fix or the cache; openBaiduRoute passes it as region.
     */
    private String city;
    /**
     * 地图选择器点击监听
     */
    private BaseRecyclerAdapter.OnItemClickListener menuClickListener = new BaseRecyclerAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // Dispatch uses the label shown, so the gaode_map, webview_map and baidu_map string
            // resources must hold exactly these texts for a click to open a route; the cancel
            // label matches no case and only dismisses.
            String choice = ((TextView) view.findViewById(R.id.tv_menu_choice)).getText().toString();
            Timber.d("choice: %s", choice);
            switch (choice) {
                case "高德地图":
                    openGaodeRoute(deviceLocation, targetLocation);
                    break;
                case "浏览器地图":
                    openTencentWalkRoute();
                    break;
                case "百度地图":
                    openBaiduRoute(deviceLocation);
                    break;
            }

            // Dismisses after every click, including cancel and a route builder that returned
            // early.
            mapDialog.dismiss();
        }
    };

    public MapNavigationTask(BaseActivity activity, Message message) {
        super(activity, message);
    }

    /**
     * 读取缓存的定位信息
     */
    private void restoreCachedLocation() {
        // A fix is restored only when both cached coordinates are non-empty; otherwise
        // deviceLocation stays null and every route builder returns without acting. Non-numeric
        // cached text makes parseDouble throw, and run's catch reports it.
        String cached_lat = SpUtil.getStringOrEmpty(activity, "LOCATION_LAT");
        String cached_lon = SpUtil.getStringOrEmpty(activity, "LOCATION_LON");
        if (!isEmpty(cached_lat) && !isEmpty(cached_lon)) {
            double latitude = Double.parseDouble(cached_lat);
            double longitude = Double.parseDouble(cached_lon);
            deviceLocation = new LatLng(latitude, longitude);
            // The city is read only together with a usable cached position.
            city = SpUtil.getStringOrEmpty(activity, "LOCATION_CITY");
        }
    }

    @Override
    public void run() {
        try {
            // 地图导航是否有缓存  否->定位
            loadTargetPosition();
            // The app name and the install flags must be set before showMapMenu builds the menu,
            // whichever branch runs below.
            appName = AppUtils.getAppInfo().getName();
            hasBaiduMap = AppUtils.isAppInstalled("com.baidu.BaiduMap");
            hasGaodeMap = AppUtils.isAppInstalled("com.autonavi.minimap");
            // LOCATION_UPDATE holds the cached fix's time as text for DateUtil.isExpired.
            String cachedUpdateTime = SpUtil.getStringOrEmpty(activity, "LOCATION_UPDATE");
            DateTime currentTime = new DateTime();

            // When a cached time exists and DateUtil.isExpired, given the current time and 1,
            // reports it as not expired, the cached fix is used without a location request; an
            // empty or expired time requests a new fix.
            if (!isEmpty(cachedUpdateTime) && !DateUtil.isExpired(cachedUpdateTime, currentTime, 1)) {
                Timber.d("1分钟之内");
                restoreCachedLocation();
                showMapMenu();
            } else {
                requestLocation();
            }
        } catch (Exception e) {
            reportException(activity, request, e);
        }
    }

    /**
     * 创建地图选择器适配器
     *
     * @return 适配器
     */
    private BaseRecyclerAdapter<String> buildMapMenu() {
        // Capacity 4 fits the largest menu: both map apps, the web map and cancel. Installed apps
        // come first, so with only Baidu installed the menu reads Baidu, web map, cancel.
        List<String> menuItems = new ArrayList<>(4);
        if (hasGaodeMap) {
            menuItems.add(activity.getString(R.string.gaode_map));
        }
        if (hasBaiduMap) {
            menuItems.add(activity.getString(R.string.baidu_map));
        }
        menuItems.add(activity.getString(R.string.webview_map));
        menuItems.add(activity.getString(R.string.map_cancle));
        BaseRecyclerAdapter<String> mMapAdapter = new BaseRecyclerAdapter<String>(menuItems, activity, R.layout.dialog_map_menu_item) {
            @Override
            public void convert(ViewHolder holder, String item) {
                holder.setText(R.id.tv_menu_choice, item);
            }
        };

        // Every row uses menuClickListener, which reads back the tv_menu_choice text set in
        // convert.
        mMapAdapter.setOnItemClickListener(menuClickListener);
        return mMapAdapter;
    }

    /**
     * 显示地图选择器
     */
    private void showMapMenu() {
        // ui
        BaseRecyclerAdapter<String> mMapAdapter = buildMapMenu();
        // A new dialog on each call; mapDialog keeps only the latest one for the click listener to
        // dismiss.
        mapDialog = new MapDialog(activity, R.style.alert_dialog_bottom);
        mapDialog.setMapLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        mapDialog.setMarginDp(0);
        mapDialog.setAnimStyle(R.style.bottom_dialog_animation);
        mapDialog.setAdapter(mMapAdapter);
        mapDialog.setItemDecoration(new DividerItemDecoration(activity, RecyclerView.VERTICAL));
        mapDialog.show();
        mapDialog.applyWindowParams();
    }

    /**
     * 开启定位
     */
    private void requestLocation() {
        RxPermissions rxPermissions = new RxPermissions(activity);
        // requestEachCombined emits a single Permission for both, granted only when both are
        // granted, so onNext runs once.
        rxPermissions.requestEachCombined(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                .subscribe(new Observer<Permission>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Permission permission) {
                        if (permission.granted) {
                            // 创建定位客户端
                            locationClient = new AMapLocationClient(activity.getApplicationContext());
                            // 设置定位回调监听
                            locationClient.setLocationListener(locationListener);
                            // 设置定位参数
                            locationClient.setLocationOption(clientOption);
                            // Stops any running request on this client before starting it; the
                            // listener ends the request after its first callback.
                            locationClient.stopLocation();
                            locationClient.startLocation();
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            // A permanent denial shows nothing, and no dialog appears on that
                            // path.
                            ToastUtils2.showShort(activity, R.string.permission_location_rationale);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * 读取请求中的目标坐标
     */
    private void loadTargetPosition() {
        // These request coordinates become the other end of each route, while deviceLocation holds
        // the device fix.
        double latitude = request.getDouble("latitude");
        double longitude = request.getDouble("longitude");
        targetLocation = new LatLng(latitude, longitude);
    }

    /**
     * 腾讯开放平台 地图导航 -- 使用H5页面
     */
    private void openTencentWalkRoute() {
        try {
            // Without a device fix there is no start point, so nothing opens.
            if (deviceLocation == null) return;
            // The route starts at deviceLocation and ends at the request coordinates, named by the
            // request's address. Text parts are URL-encoded; coordinates are inserted as printed
            // doubles.
            String webURL = String.format("http://apis.map.qq.com/uri/v1/routeplan?type=walk&from=我的位置&fromcoord=%s,%s&to=%s&tocoord=%s,%s&policy=0&referer=%s",
                    deviceLocation.getLatitude(), deviceLocation.getLongitude(),
                    Uri.encode(request.getString("address")),
                    targetLocation.getLatitude(), targetLocation.getLongitude(),
                    Uri.encode(appName));
            // Example: device at 31.2,121.5 and target at 31.3,121.6 give fromcoord=31.2,121.5 and
            // tocoord=31.3,121.6 in the URL that the browser intent opens.
            Intent intent = WebBrowserIntents.createIntent(activity, null, webURL);
            activity.startActivity(intent);
        } catch (Exception e) {
            reportException(activity, request, e);
        }
    }

    /**
     * 打开高德地图
     */
    private void openGaodeRoute(LatLng source, LatLng destination) {
        // source is deviceLocation and destination is targetLocation, as passed by the click
        // listener. Setting the package means only that map app handles the intent. If it is not
        // installed, startActivity throws ActivityNotFoundException, which is reported below.
        if (source == null) return;
        try {
            Intent intent = new Intent();
            // Example: source 31.2,121.5 and destination 31.3,121.6 give slat=31.2&slon=121.5 and
            // dlat=31.3&dlon=121.6; shopName fills sname and address fills dname.
            intent.setAction(Intent.ACTION_VIEW)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .setData(Uri.parse(String.format("androidamap://route?sourceApplication=%s&slat=%s&slon=%s&sname=%s&dlat=%s&dlon=%s&dname=%s&dev=0&m=3&t=4",
                            Uri.encode(appName),
                            source.getLatitude(), source.getLongitude(),
                            Uri.encode(request.getString("shopName")),
                            destination.getLatitude(), destination.getLongitude(),
                            Uri.encode(request.getString("address")))))
                    .setPackage("com.autonavi.minimap");
            activity.startActivity(intent);
        } catch (Exception e) {
            reportException(activity, request, e);
        }
    }

    /**
     * Builds a walking route to the request address, with shopName labelling the origin and city
     * as region; only the origin is given as coordinates.
     */
    private void openBaiduRoute(LatLng source) {
        if (source == null) return;
        try {
            // The #Intent;scheme=bdapp;package=...;end suffix is Android's intent URI syntax,
            // which parseUri turns into an intent with that scheme and package; with source
            // 31.2,121.5 the origin reads latlng:31.2,121.5.
            String item = String.format("intent://map/direction?origin=latlng:%s,%s|name:%s&destination=%s&mode=walking&coord_type=gcj02&region=%s&src=%s|%s#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end",
                    source.getLatitude(), source.getLongitude(),
                    Uri.encode(request.getString("shopName")),
                    Uri.encode(request.getString("address")),
                    Uri.encode(city),
                    Uri.encode(appName),
                    Uri.encode(appName));
            // parseUri throws URISyntaxException on a malformed string and startActivity throws
            // when no app handles the intent; the catch reports both.
            Intent intent = Intent.parseUri(item, 0);
            activity.startActivity(intent);
        } catch (Exception e) {
            reportException(activity, request, e);
        }
    }
}
