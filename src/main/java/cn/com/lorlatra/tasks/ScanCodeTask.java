/*
 * Starts a camera scan for the page and returns the scanned text. run subscribes to TextBean
 * events on RxBus before requesting camera permission, so the listener is in place before the
 * scanner opens. The first event answers the page with code or error, then disposes the
 * subscription. If permission is refused, the subscription is disposed and the page gets an error
 * reply straight away.
 */
package cn.com.lorlatra.tasks;

import android.Manifest;

import cn.com.pgy.bases.BaseActivity;
import cn.com.lorlatra.R;
import cn.com.lorlatra.bean.TextBean;
import cn.com.lorlatra.bus.RxBus;
import cn.com.lorlatra.helper.AppHelper;
import cn.com.lorlatra.helper.ToastUtils2;
import cn.com.lorlatra.jsinterface.Message;

import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.disposables.Disposable;

import timber.log.Timber;

public class ScanCodeTask extends BaseTask {

    private Disposable scanSubscription;

    public ScanCodeTask(BaseActivity activity, Message message) {
        super(activity, message);
    }

    private void listenScanResult() {
        scanSubscription = RxBus.getInstance().subscribe(TextBean.class, e -> {
            String text = e.getText();
            Timber.d("ScanCodeTask/scanCodeEvent: %s", text);

            // A TextBean with null text still ends the scan, but with an error reply instead of a
            // code.
            if (text != null) {
                callbackJson.put("code", text);
            } else {
                callbackJson.put("error", "扫描失败");
            }

            respond(callbackJson.toString());

            // Disposing inside the handler limits the task to one reply, so later TextBean posts
            // no longer reach this task.
            AppHelper.disposeQuietly(scanSubscription);
        });
    }

    @Override
    public void run() {
        listenScanResult();

        // 动态获取扫码权限
        try {
            RxPermissions rxPermission = new RxPermissions(activity);
            // requestEach emits one Permission per requested permission, here only CAMERA. Both
            // refusal branches, with or without a rationale, give the same toast and error reply.
            rxPermission.requestEach(Manifest.permission.CAMERA).subscribe(permission -> {
                        if (permission.granted) {
                            AppHelper.openScanner(activity, request);
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            ToastUtils2.showShort(activity, R.string.camera_denied);
                            AppHelper.disposeQuietly(scanSubscription);
                            callbackJson.put("error", "扫描失败");
                            respond(callbackJson.toString());
                        } else {
                            ToastUtils2.showShort(activity, R.string.camera_denied);
                            AppHelper.disposeQuietly(scanSubscription);
                            callbackJson.put("error", "扫描失败");
                            respond(callbackJson.toString());
                        }
                    }
                    , throwable -> {
                    });
        } catch (Exception e) {
            reportException(activity, e);
        }
    }
}
