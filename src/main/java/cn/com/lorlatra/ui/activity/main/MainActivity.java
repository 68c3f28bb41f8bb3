package cn.com.lorlatra.ui.activity.main;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;

import cn.com.pgy.bases.BaseActivity;
import cn.com.lorlatra.R;
import cn.com.lorlatra.api.HotUpdateManager;
import cn.com.lorlatra.bean.NameBean;
import cn.com.lorlatra.bridge.AppVersionKeys;
import cn.com.lorlatra.bridge.BridgeMethods;
import cn.com.lorlatra.bus.RxBus;
import cn.com.lorlatra.helper.AppHelper;
import cn.com.lorlatra.helper.PhotoUtils;
import cn.com.lorlatra.helper.SpUtil;
import cn.com.lorlatra.jsbridge.NativeApp;
import cn.com.lorlatra.model.JPushLaunchModel;
import cn.com.lorlatra.receiver.ConnectivityChangeListener;
import cn.com.lorlatra.support.HotUpdate;
import cn.com.lorlatra.view.RefreshLayout;
import cn.com.lorlatra.view.SrsWebView;

import com.blankj.utilcode.util.NetworkUtils;

import timber.log.Timber;

/**
 * 主界面：承载 H5 页面。WebView 的配置、广播与事件订阅、首次加载由 MainActivityLifecycleObserver 完成。
 */
public class MainActivity extends BaseActivity {

    private SrsWebView webView;

    private ConnectivityChangeListener connectivityChangeListener;

    /**
     * The address the page was last loaded from.
     */
    private String webContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.main_web_view);

        // Pull-to-refresh reloads the page, and only starts when the page is scrolled to the top.
        RefreshLayout refreshLayout = findViewById(R.id.refresh_layout);
        refreshLayout.setOnChildScrollUpCallback((parent, child) -> webView.getWebScrollY() > 0);
        refreshLayout.setOnRefreshListener(() -> {
            webView.reload();
            refreshLayout.setRefreshing(false);
        });

        webView.registerHandler(BridgeMethods.SRS_BRIDGE, new NativeApp(this));
        MainActivityUtils.adjustForSoftKeyboard(this, webView);

        connectivityChangeListener = new ConnectivityChangeListener(webView);
        registerReceiver(connectivityChangeListener, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // ON_CREATE reaches the observer after this method returns, when the views above exist.
        getLifecycle().addObserver(new MainActivityLifecycleObserver(this));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(connectivityChangeListener);
        super.onDestroy();
        webView.destroy();
    }

    /**
     * A notification opened while this page is running brings its url here (singleTask); it is
     * loaded the way the first launch's url is.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        JPushLaunchModel launchModel = intent.getParcelableExtra("url");
        if (launchModel != null && !TextUtils.isEmpty(launchModel.getUrl())) {
            RxBus.getInstance().post(new NameBean().setName(launchModel.getUrl()));
        }
    }

    @Override
    public SrsWebView getWebView() {
        return webView;
    }

    /**
     * Loads the remote H5 address when H5UrlChecker stored one and marked it online, otherwise
     * the unzipped bundle's deploy/index.html. The first load is of the address the page's
     * client was made with (getWebContext), even if the H5 check answered in between.
     */
    public void loadPage() {
        webContext = webView.getUrl() == null ? getWebContext() : resolvePageUrl();
        Timber.d("MainActivity/loadPage: %s", webContext);
        webView.loadUrl(webContext);
    }

    public String getWebContext() {
        if (webContext == null) {
            webContext = resolvePageUrl();
        }
        return webContext;
    }

    private String resolvePageUrl() {
        String remoteUrl = SpUtil.getStringOrEmpty(this, AppVersionKeys.remoteUrlKey);
        if (SpUtil.getBoolean(this, AppVersionKeys.appVersionOnlineKey) && !TextUtils.isEmpty(remoteUrl)) {
            return remoteUrl;
        }
        String loadPath = SpUtil.getStringFromAppContext(HotUpdate.INSTANCE.getLoadPathKey());
        if (TextUtils.isEmpty(loadPath)) {
            // The guide normally unzips the bundle; do it here if that never happened.
            AppHelper.copyAndUnzipDeploy(null);
            loadPath = SpUtil.getStringFromAppContext(HotUpdate.INSTANCE.getLoadPathKey());
        }
        return "file://" + loadPath + "deploy/index.html";
    }

    /**
     * Work started a few seconds after the page: a hot update check. The device's init data comes
     * from MainActivityUtils.attachActivity.
     */
    public void startDelayedTasks(MainActivity activity) {
        HotUpdateManager.Companion.getInstance().checkForUpdate();
    }

    public boolean isNetworkConnected() {
        return NetworkUtils.isConnected();
    }

    /**
     * The app logo, shown on the user card until the H5 bundle names its own button image.
     */
    public String getLogoUrl() {
        return "android.resource://" + getPackageName() + "/" + R.mipmap.applogo;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PhotoUtils.IMAGE_CAPTURE_REQUEST_CODE) {
            // TakePhotoTask waits for this broadcast to read the photo file.
            Intent broadcastIntent = new Intent("ministop.intent.action.SEND_TAKE_PHOTO_RESULT");
            broadcastIntent.setPackage(getPackageName());
            sendBroadcast(broadcastIntent);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
