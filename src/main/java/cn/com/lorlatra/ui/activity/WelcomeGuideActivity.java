/*
 * Runs the startup gate that holds the user on a progress button until local content is ready,
 * then opens MainActivity. onCreate registers three receivers before starting initData, which
 * unpacks bundled content off the main thread, and initHotUpdate. Broadcasts then move the
 * ProgressButton through its downloading, progress, finished, unzipped and failed states, and
 * start patching downloaded files in the background. isUpdated is the shared gate: it turns true
 * on a true unpack result, on NO_UPDATE or on HOT_UPDATE_SUCCESS, and a button click opens the
 * main screen only after that. The receivers are unregistered in onDestroy.
 */
package cn.com.lorlatra.ui.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import cn.com.pgy.bases.BaseActivity;
import cn.com.lorlatra.R;
import cn.com.lorlatra.api.HotUpdateManager;
import cn.com.lorlatra.downservice.bean.FileInfo;
import cn.com.lorlatra.helper.AppHelper;
import cn.com.lorlatra.helper.AppStoreUtil;
import cn.com.lorlatra.helper.PermissionHelper;
import cn.com.lorlatra.helper.SpUtil;
import cn.com.lorlatra.helper.StatusBarUtil;
import cn.com.lorlatra.helper.ToastUtils2;
import cn.com.lorlatra.support.HotUpdate;
import cn.com.lorlatra.support.HotUpdatePatcher;
import cn.com.lorlatra.thread.ThreadUtils;
import cn.com.lorlatra.ui.activity.main.MainActivity;
import cn.com.lorlatra.view.ProgressButton;
import cn.com.lorlatra.view.SrsWebView;
import cn.jpush.android.api.JPushInterface;

import com.baidu.mobstat.StatService;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Welcome activity
 */
public class WelcomeGuideActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Written only on the main thread, by the receivers and by the initData result.
     */
    private Boolean isUpdated = false;

    private ProgressButton progressButton;

    /**
     * 应用程序文件下载完成广播
     */
    private BroadcastReceiver fileReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A finished download is routed by file name. The data file is applied to the cache
            // and the patch file is applied in place, each on a background thread, while any other
            // name only updates the button.
            if ("ACTION_FINISH".equals(intent.getAction())) {

                Timber.w("下载完成收到广播：%s", System.currentTimeMillis());
                // 下载完成
                progressButton.setProcessStatus(ProgressButton.downloadFinished);
                FileInfo fileInfo = (FileInfo) intent.getSerializableExtra("fileInfo");
                // 获取到下载文件的类型
                String fileName = fileInfo.getFileName();
                Timber.d("HotUpdate: fileName: %s", fileName);
                if (HotUpdate.INSTANCE.getDataFileName().equals(fileName)) {
                    ThreadUtils.runInBackground(() -> HotUpdatePatcher.applyPatchToCache(fileInfo));
                }
                else if (HotUpdate.INSTANCE.getPatchFileName().equals(fileName)) {
                    ThreadUtils.runInBackground(() -> HotUpdatePatcher.applyPatchInPlace(fileInfo));
                }

            }
            // 接收 下载进度广播，更新进度
            if ("ACTION_UPDATE".equals(intent.getAction())) {
                FileInfo fileInfo = (FileInfo) intent.getSerializableExtra("fileInfo");
                Timber.d("ACTION_UPDATE: progress %s, progressBar: %s", fileInfo.getProgress(), progressButton);
                if (progressButton != null) {
                    progressButton.setProgress(fileInfo.getProgress());
                }
            }
        }
    };

    /**
     * 是否有更新广播
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A pending update shows the button in its downloading state but leaves isUpdated
            // false, so entry waits for the hot update outcome.
            if ("HAS_UPDATE".equals(intent.getAction())) {
                // 有更新，显示进度条
                setButtonVisibility(View.VISIBLE);
                progressButton.setProcessStatus(ProgressButton.downloading);
            }
            if ("NO_UPDATE".equals(intent.getAction())) {
                // 无更新，关闭更新服务，可直接使用本应用
                HotUpdateManager.Companion.getInstance().resetRequesting();
                setButtonVisibility(View.VISIBLE);
                isUpdated = true;
                progressButton.setProcessStatus(ProgressButton.noUpdate);
            }
        }
    };

    // 热更接收器
    private BroadcastReceiver hotUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 终止更新服务
            HotUpdateManager.Companion.getInstance().resetRequesting();
            // A failure leaves isUpdated false, so the button cannot open the main screen during
            // this launch, and the toast asks the user to restart.
            if ("HOT_UPDATE_FAIL".equals(intent.getAction())) {
                progressButton.setProcessStatus(ProgressButton.unzippedFailed);
                ToastUtils2.showShort(WelcomeGuideActivity.this, "软件更新失败，请重新启动APP，尝试再次更新。");
            }
            if ("HOT_UPDATE_SUCCESS".equals(intent.getAction())) {
                progressButton.setProcessStatus(ProgressButton.unzipped);
                setButtonVisibility(View.VISIBLE);
                isUpdated = true;
            }
        }
    };

    // 注册接收器
    private void registerReceivers() {
        // 下载进度接收 注册
        IntentFilter filter = new IntentFilter();
        // Each filter lists only the actions its receiver tests for, so every delivered intent
        // carries one of the two names that receiver checks.
        filter.addAction("ACTION_FINISH");
        filter.addAction("ACTION_UPDATE");
        registerLocalReceiver(fileReceiver, filter);
        // 更新接收 注册
        IntentFilter updateFilter = new IntentFilter();
        updateFilter.addAction("HAS_UPDATE");
        updateFilter.addAction("NO_UPDATE");
        registerLocalReceiver(updateReceiver, updateFilter);
        // 热更接收 注册
        IntentFilter hotUpdateFilter = new IntentFilter();
        hotUpdateFilter.addAction("HOT_UPDATE_FAIL");
        hotUpdateFilter.addAction("HOT_UPDATE_SUCCESS");
        registerLocalReceiver(hotUpdateReceiver, hotUpdateFilter);
    }

    // 仅接收本应用发出的广播
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    // 跳转至主界面
    private void launchMain() {
        try {
            // Finishing removes this screen, so going back from the main screen does not return
            // here. A launch failure is reported and leaves this screen open.
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } catch (Exception e) {
            reportException(this, e);
        }
    }

    // 初始化热更
    private void initHotUpdate() {
        HotUpdate.INSTANCE.readDeviceId(this);
    }

    // 标记为非首次打开
    private void markNotFirstOpen() {
        // Written only from initData's success path.
        SpUtil.put("hot_update_is_not_first_open", true);
    }

    @Override
    public void initView() {

        // The button is bound here, after registerReceivers. Receivers run on the main thread only
        // after onCreate returns, so they find it set.
        progressButton = findViewById(R.id.btn_login);
        progressButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_login) {
            // Clicks made before isUpdated turns true are ignored.
            if (isUpdated) {
                // 直接进入主界面
                launchMain();
            }
        }
    }

    /******************** 生命周期 ********************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        // 设置状态栏
        StatusBarUtil.applyLightStatusBar(this);
        // 注册接收器
        registerReceivers();

        initView();

        // The permission dialog appears on Android 6.0 and later, and only when none of the three
        // store checks is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !AppStoreUtil.isMeizuStoreInstalled()
                && !AppStoreUtil.isOppoStoreInstalled()
                && !AppStoreUtil.isBbkStoreInstalled()) {
            PermissionHelper.PermissionDialogs.showPermissionDialog(this);
        }

        // initData and initHotUpdate start after the receivers exist, so broadcasts caused by
        // their work reach registered receivers.
        initData();

        // * 开启更新服务
        initHotUpdate();

    }

    /******************** 生命周期 ********************/
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // These match the three registrations made in onCreate.
        unregisterReceiver(fileReceiver);
        unregisterReceiver(updateReceiver);
        unregisterReceiver(hotUpdateReceiver);
    }

    /******************** 生命周期 ********************/
    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
        StatService.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        JPushInterface.onResume(this);
        StatService.onResume(this);
    }

    @Override
    public SrsWebView getWebView() {
        return null;
    }

    @Override
    @SuppressLint("CheckResult")
    public void initData() {
        // copyAndUnzipDeploy runs on an IO thread and its result is handled on the main thread.
        // Only a true result changes state; false leaves the button waiting for a broadcast. An error reports the exception
        // and sends a "badzip" event with an empty device id.
        Flowable.create(AppHelper::copyAndUnzipDeploy, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    Timber.d("initData: %s", result);
                    // 已经解压
                    if (result) {
                        // * 标记为不是第一次安装
                        markNotFirstOpen();
                        // The unzipped state together with the opened gate lets the next click
                        // enter the main screen.
                        progressButton.setProcessStatus(ProgressButton.unzipped);
                        isUpdated = true;
                    }

                }, throwable -> {

                    // isUpdated is not touched on this path, so after a failed unpack only a later
                    // broadcast can open the gate.
                    reportException(this, new Exception(throwable));
                    reportEvent("badzip", "");
                });
    }

    private static void reportEvent(String event, String devId) {
        // Always passes "report" as the first argument, followed by the event name and the device
        // id.
        HotUpdateManager.Companion.getInstance().reportBadNews("report", event, devId);
    }

    private void setButtonVisibility(int visibility) {
        // Null-safe, so it does nothing if the button has not been bound.
        if (progressButton != null) {
            progressButton.setVisibility(visibility);
        }
    }

}
