/*
 * Asks for location permission and, once it is granted, takes a single AMap location fix and
 * answers the web caller with its coordinates or an error object. run subscribes to RxPermissions;
 * onNext builds an AMapLocationClient that reports to the shared locationListener. That listener
 * fills callbackJson and responds, then stops and destroys the client in its finally block. The
 * permission subscription is disposed in onComplete.
 */
package cn.com.lorlatra.tasks;

import android.Manifest;
import android.annotation.SuppressLint;

import cn.com.pgy.bases.BaseActivity;
import cn.com.lorlatra.R;
import cn.com.lorlatra.helper.ToastUtils2;
import cn.com.lorlatra.jsinterface.Message;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import timber.log.Timber;

/**
 * @类说明：地图-定位
 */
public class LocationTask extends BaseTask {
    /**
     * Set in onNext; null until a permission is granted, which is why the listener's finally
     * checks it.
     */
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption clientOption = new AMapLocationClientOption();
    private Disposable disposable;
    /**
     * A success writes lat and lon as decimal strings, so 31.23 becomes "31.23"; a null location
     * or any non-success error code sends the error object instead.
     */
    private AMapLocationListener locationListener = (AMapLocation aMapLocation) -> {
        try {
            Timber.d("aMapLocation %s", aMapLocation);
            if (null != aMapLocation) {
                if (aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                    double latitude = aMapLocation.getLatitude();
                    double longitude = aMapLocation.getLongitude();
                    callbackJson.put("lat", latitude + "");
                    callbackJson.put("lon", longitude + "");
                    respond(callbackJson.toString());
                } else {
                    sendLocationError();
                }
            } else {
                sendLocationError();
            }
        } finally {
            // Runs whichever branch was taken, so one callback ends the request and another fix
            // needs a new client.
            if (locationClient != null) {
                locationClient.stopLocation();
                locationClient.onDestroy();
            }
        }
    };

    public LocationTask(BaseActivity activity, Message message) {
        super(activity, message);
    }

    @SuppressLint("CheckResult")
    @Override
    public void run() {
        try {
            RxPermissions rxPermissions = new RxPermissions(activity);
            // requestEach emits one Permission per requested permission, so onNext runs once for
            // fine and once for coarse location, each with its own grant result.
            rxPermissions.requestEach(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    .subscribe(new Observer<Permission>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            disposable = d;
                        }

                        @Override
                        public void onNext(Permission permission) {
                            if (permission.granted) {
                                // Each granted emission builds a new client and stores it in the
                                // shared field, replacing any earlier reference.
                                locationClient = new AMapLocationClient(activity.getApplicationContext());
                                locationClient.setLocationListener(locationListener);
                                // Once mode makes the client deliver a single fix.
                                clientOption.setOnceLocation(true);
                                locationClient.setLocationOption(clientOption);
                                // Stops any running request on this client before starting it.
                                locationClient.stopLocation();
                                locationClient.startLocation();
                            } else if (permission.shouldShowRequestPermissionRationale) {
                                // Denied but still askable: shows the rationale toast; a denial
                                // sends no response to the caller.
                                ToastUtils2.showShort(activity, R.string.permission_location_rationale);
                            } else {
                                // Denied with never-ask set.
                                ToastUtils2.showShort(activity, R.string.location_neverask);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        public void onComplete() {
                            // Disposes the subscription when RxPermissions completes after its
                            // last emission.
                            if (disposable != null && !disposable.isDisposed()) {
                                disposable.dispose();
                            }
                        }
                    });
        } catch (Exception e) {
        }
    }

    /**
     * 发送定位错误回调
     */
    private void sendLocationError() {
        // Sent under error as {"code":"error","message":"unavailable"}, together with whatever
        // callbackJson already holds.
        JSONObject error = new JSONObject();
        error.put("code", "error");
        error.put("message", "unavailable");
        callbackJson.put("error", error);
        respond(callbackJson.toString());
    }

}
