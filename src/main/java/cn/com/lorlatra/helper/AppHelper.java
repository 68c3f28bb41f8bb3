/*
 * Static helpers for the app's screens, local ad records, file downloads and hot-update packages.
 * Card and splash ads are both read from AdDao with the same filter (matching region code, open
 * flag "0", current time inside the open window). The splash path then decodes the chosen ad's
 * cached JPEG and deletes the file if it cannot be decoded. Downloads go from openUrlStream
 * through saveStreamToDir into writeStreamToFile, which closes the stream it is given. Other
 * helpers start activities (app store, scanner, contact picker), drive a Tencent X5 WebView
 * through JavaScript, and run the hot-update asset deployment.
 */
package cn.com.lorlatra.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.com.pgy.bases.BaseHelper;
import cn.com.lorlatra.R;
import cn.com.lorlatra.application.Yoren;
import cn.com.lorlatra.bridge.CachePaths;
import cn.com.lorlatra.dao.AdDao;
import cn.com.lorlatra.db.dbmodel.AdDbModel;
import cn.com.lorlatra.model.NewAdModel;
import cn.com.lorlatra.support.HotUpdate;
import cn.com.lorlatra.support.RegionUtils;
import cn.com.lorlatra.ui.activity.MipcaActivityCapture;
import cn.com.lorlatra.ui.activity.splash.SplashActivity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.LogUtils;
import com.tencent.smtt.sdk.WebBackForwardList;
import com.tencent.smtt.sdk.WebHistoryItem;
import com.tencent.smtt.sdk.WebView;

import io.reactivex.FlowableEmitter;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.xutils.db.sqlite.WhereBuilder;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import timber.log.Timber;

public class AppHelper extends BaseHelper {

    public static final String SUCCESS_ACTION = "HOT_UPDATE_SUCCESS";
    public static final String FAIL_ACTION = "HOT_UPDATE_FAIL";

    /**
     * The Handler is bound to the activity's main looper, so the runnable runs on the main thread
     * after a fixed 1000 ms, even when this is called from a background thread.
     */
    public static void postDelayedOnMainThread(Activity activity, Runnable runnable) {
        Handler handler = new Handler(activity.getMainLooper());
        handler.postDelayed(runnable, 1000);
    }

    //判断文件是否存在的方法
    private static boolean fileExists(String url) {
        // True only for an existing regular file; a directory or a missing path gives false.
        File file = new File(url);
        return file.exists() && file.isFile();
    }

    /**
     * Each element becomes a JSONObject without its "id" key. getJSONObject may return a converted
     * object rather than the stored element, so the result is written back with set so that the
     * array holds the id-free version. A non-object element makes the conversion throw.
     */
    public static JSONArray toJsonWithoutId(List list) throws Exception {
        JSONArray array = new JSONArray(list);
        for (int i = 0; i < array.size(); i++) {
            JSONObject jsonObject = array.getJSONObject(i);
            jsonObject.remove("id");
            array.set(i, jsonObject);
        }
        return array;
    }

    /**
     * Decodes at full size in ARGB_8888. Null comes back either when BitmapFactory cannot decode
     * the file or when opening or reading it throws; only the thrown case is reported. The stream
     * is closed by try-with-resources.
     */
    private static Bitmap decodeBitmap(String imagePath) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            try (InputStream stream = new FileInputStream(imagePath)) {
                return BitmapFactory.decodeStream(stream, null, options);
            }
        } catch (Exception e) {
            reportStaticException(Yoren.app.getContext(), e);
        }
        return null;
    }

    /**
     * Selects card ads whose open flag is "0", whose title equals the current region block code,
     * and whose window strictly contains the current time (both bounds are exclusive). The result
     * is null when the query returns null or no rows. Otherwise every matching record is kept,
     * paired with a list of their image paths in the same order.
     */
    public static NewAdModel loadCardAd() {
        WhereBuilder builder = WhereBuilder.b("displayType", "=", "card");
        builder.and("openFlg", "=", "0");
        builder.and("title", "=", RegionUtils.getRegionBlockCode());
        builder.and("openBeginDt", "<", System.currentTimeMillis());
        builder.and("openEndDt", ">", System.currentTimeMillis());
        List<AdDbModel> adDbModelList
                = AdDao.getInstance().findByWhere(builder);
        if (adDbModelList == null) {
            return null;
        }
        Timber.d("广告个数: %s", adDbModelList.size());
        if (adDbModelList.size() == 0) {
            return null;
        }
        List<String> advertisements = new ArrayList<>();
        for (AdDbModel advertisement : adDbModelList) {
            advertisements.add(advertisement.getImagePath());
            Timber.d("loadAdFromDb/: %s", advertisement.toString());
        }
        return new NewAdModel(adDbModelList, advertisements);
    }

    /**
     * getMetrics fills the fresh object with the default display's size and density.
     */
    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /**
     * Null when the package lookup fails; the exception is only printed.
     */
    public static String getVersionName(Activity activity) {
        String verName = null;
        try {
            verName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verName;
    }

    /**
     * Does nothing for null or an already disposed Disposable, so it can be called repeatedly.
     */
    public static void disposeQuietly(Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * Only the exact stored string "true" enables it; a missing or different value gives false.
     */
    public static boolean isDynamicCodeEnabled() {
        return "true".equals(SpUtil.getStringFromAppContext("useDynamicCode"));
    }

    /**
     * Uses the same filter as loadCardAd but for displayType "start", and picks one match
     * uniformly at random; with 3 matches nextInt(3) yields 0, 1 or 2. The ad is handed to the
     * activity before its image is decoded, so the activity holds the ad even when null is
     * returned. The image is found by the ad id through getAdImagePath, not by the record's image
     * path. An undecodable file is deleted, and the method returns null.
     */
    public static Bitmap loadSplashAd(SplashActivity splashActivity) {
        WhereBuilder builder = WhereBuilder.b("displayType", "=", "start");
        builder.and("openFlg", "=", "0");
        builder.and("title", "=", RegionUtils.getRegionBlockCode());
        builder.and("openBeginDt", "<", System.currentTimeMillis());
        builder.and("openEndDt", ">", System.currentTimeMillis());
        List<AdDbModel> adDbModelList
                = AdDao.getInstance().findByWhere(builder);
        if (adDbModelList == null) {
            return null;
        }
        Timber.d("广告个数: %s", adDbModelList.size());
        if (adDbModelList.size() == 0) {
            return null;
        }
        Random random = new Random();
        int index = random.nextInt(adDbModelList.size());
        AdDbModel adDbModel = adDbModelList.get(index);
        splashActivity.setAd(adDbModel);
        Timber.d("广告ID: %s", adDbModel.getId());
        String imagePath = getAdImagePath(adDbModel.getId());
        Bitmap bitmap = decodeBitmap(imagePath);
        if (bitmap == null) {
            new File(imagePath).delete();
            return null;
        }
        return bitmap;
    }

    /**
     * A center-cropped ImageView showing the built-in no-banner placeholder drawable.
     */
    @NonNull
    public static ImageView createPlaceholderImage(Context context) {
        ImageView adHeader = new ImageView(context);
        adHeader.setScaleType(ImageView.ScaleType.CENTER_CROP);
        adHeader.setImageResource(R.drawable.no_banner_place_holder);
        return adHeader;
    }

    /**
     * Plain concatenation with no separator inserted: id 42 gives cacheDirPath followed by
     * "42.jpg".
     */
    private static String getAdImagePath(int adId) {
        return CachePaths.cacheDirPath + adId + ".jpg";
    }

    /**
     * Connects with the connection's default settings and returns the raw response stream; the
     * caller owns the stream and must close it, which writeStreamToFile does.
     */
    public static InputStream openUrlStream(@NonNull String urlRemote) throws Exception {
        URL url = new URL(urlRemote);
        URLConnection connection = url.openConnection();
        connection.connect();
        return connection.getInputStream();
    }

    /**
     * An existing file with the same name is deleted first, so the result holds only the new
     * content. The stream is closed by writeStreamToFile.
     */
    @NonNull
    public static File saveStreamToDir(@NonNull String appDir, @NonNull String saveName, @NonNull InputStream stream) throws Exception {
        File dest = new File(appDir, saveName);
        if (dest.exists()) {
            dest.delete();
        }
        return writeStreamToFile(dest, stream);
    }

    /**
     * Copies in 1 KB chunks through Okio until read returns -1, then flushes. The finally block
     * closes the sink, the source and the caller's stream even when copying fails, so the stream
     * cannot be reused afterwards. The logged length is the written file's size.
     */
    @NonNull
    public static File writeStreamToFile(@NonNull File file, @NonNull InputStream stream) throws Exception {
        BufferedSink bufferedSink = Okio.buffer(Okio.sink(file));
        BufferedSource bufferedSource = Okio.buffer(Okio.source(stream));
        byte[] buffer = new byte[1024];
        try {
            for (int i; (i = bufferedSource.read(buffer)) != -1; ) {
                bufferedSink.write(buffer, 0, i);
            }
            bufferedSink.flush();
        } finally {
            bufferedSink.close();
            bufferedSource.close();
            stream.close();
        }
        Timber.d("HotUpdate: saveFileFromOrigin: %s", file.length());
        return file;
    }

    /**
     * Returns at once for a null or empty URL. Otherwise the first installed store in this fixed
     * order gets the VIEW intent. If none is installed, no package is set and the system picks any
     * handler for the URL. NEW_TASK is added. Any failure, for example no activity that can handle
     * the intent, is printed and swallowed.
     */
    public static void openAppStore(Activity activity, String updateUrl) {
        try {
            if (TextUtils.isEmpty(updateUrl)) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
            if (AppUtils.isAppInstalled("com.xiaomi.market")) {
                intent.setPackage("com.xiaomi.market");
            } else if (AppUtils.isAppInstalled("com.meizu.mstore")) {
                intent.setPackage("com.meizu.mstore");
            } else if (AppUtils.isAppInstalled("com.bbk.appstore")) {
                intent.setPackage("com.bbk.appstore");
            } else if (AppUtils.isAppInstalled("com.smartisan.appstore")) {
                intent.setPackage("com.smartisan.appstore");
            } else if (AppUtils.isAppInstalled("com.huawei.appmarket")) {
                intent.setPackage("com.huawei.appmarket");
            } else if (AppUtils.isAppInstalled("com.lenovo.leos.appstore")) {
                intent.setPackage("com.lenovo.leos.appstore");
            } else if (AppUtils.isAppInstalled("com.oppo.market")) {
                intent.setPackage("com.oppo.market");
            } else if (AppUtils.isAppInstalled("zte.com.market")) {
                intent.setPackage("zte.com.market");
            } else if (AppUtils.isAppInstalled("com.wandoujia.phoenix2")) {
                intent.setPackage("com.wandoujia.phoenix2");
            } else if (AppUtils.isAppInstalled("com.dragon.android.pandaspace")) {
                intent.setPackage("com.dragon.android.pandaspace");
            } else if (AppUtils.isAppInstalled("com.hiapk.marketpho")) {
                intent.setPackage("com.hiapk.marketpho");
            } else if (AppUtils.isAppInstalled("com.yingyonghui.market")) {
                intent.setPackage("com.yingyonghui.market");
            } else if (AppUtils.isAppInstalled("com.mappn.gfan")) {
                intent.setPackage("com.mappn.gfan");
            } else if (AppUtils.isAppInstalled("cn.goapk.market")) {
                intent.setPackage("cn.goapk.market");
            } else if (AppUtils.isAppInstalled("com.baidu.appsearch")) {
                intent.setPackage("com.baidu.appsearch");
            } else if (AppUtils.isAppInstalled("com.qihoo.appstore")) {
                intent.setPackage("com.qihoo.appstore");
            } else if (AppUtils.isAppInstalled("com.pp.assistant")) {
                intent.setPackage("com.pp.assistant");
            } else if (AppUtils.isAppInstalled("com.taobao.appcenter")) {
                intent.setPackage("com.taobao.appcenter");
            } else if (AppUtils.isAppInstalled("com.tencent.android.qqdownloader")) {
                intent.setPackage("com.tencent.android.qqdownloader");
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both asset copies run before either result is checked, and both must succeed. Only then is
     * the merged package unzipped. On success true is emitted, and afterwards the unzipped flag is
     * stored in preferences under the H5 unzipped name. Each failure reports a distinct error. A
     * null emitter lets this run without reporting.
     */
    public static void copyAndUnzipDeploy(@Nullable FlowableEmitter<Boolean> emitter) {
        final boolean forKeep = HotUpdate.INSTANCE.deployFromAssets(HotUpdate.INSTANCE.getDeployZipName(), HotUpdate.INSTANCE.getForKeepDir());
        final boolean forPatch = HotUpdate.INSTANCE.deployFromAssets(HotUpdate.INSTANCE.getAllZipName(), HotUpdate.INSTANCE.getForPatchDir());
        if (forPatch && forKeep) {
            if (HotUpdate.INSTANCE.unzipDeploy()) {
                if (emitter != null) {
                    emitter.onNext(true);
                }
                SpUtil.putBoolean(Yoren.app.getContext(), HotUpdate.INSTANCE.getH5UnzippedName(), true);
            } else {
                if (emitter != null) {
                    emitter.onError(new Throwable("合并后的H5压缩文件解压失败"));
                }
            }
            LogUtils.i("HotUpdate: copyAndUnzippedDeploy");
        } else {
            if (emitter != null) {
                emitter.onError(new Throwable("原始补丁文件拷贝失败"));
            }
        }
    }

    /**
     * A null array returns at once. Each setAction replaces the previous one, so the single
     * broadcast carries the last action given; an empty call sends an intent with no action. It is
     * sent through the application context.
     */
    public static void sendBroadcast(String... actions) {
        if (actions == null) {
            return;
        }
        final Intent intent = new Intent();
        for (String action : actions) {
            intent.setAction(action);
        }
        Context context = Yoren.app.getContext();
        context.sendBroadcast(intent);
    }

    /**
     * Reads the URL of the current history entry, so the WebView must already have a current item.
     */
    public static Uri getCurrentUrl(WebView webView) {
        WebBackForwardList backForwardList = webView.copyBackForwardList();
        WebHistoryItem historyItem = backForwardList.getCurrentItem();
        return Uri.parse(historyItem.getUrl());
    }

    public static void loadUrl(WebView webView, String url) {
        // 转义后再拼入JS字符串，防止脚本注入
        String escapedUrl = url == null ? null : url.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        // Backslashes are escaped first so the backslashes added by later replacements are not
        // doubled. For example, it's becomes it\'s inside the quoted literal. A null url is
        // formatted as the text "null". The evaluation result is ignored.
        webView.evaluateJavascript(String.format("window.location.href='%s'", escapedUrl), s -> {
        });
    }

    /**
     * Only an optional "color" key from the wrapper is forwarded, as a string extra for the
     * scanner activity.
     */
    public static void openScanner(Context context, JSONObject wrapper) throws Exception {
        Intent intent = new Intent(context, MipcaActivityCapture.class);
        if (wrapper.containsKey("color")) {
            intent.putExtra("color", wrapper.getString("color"));
        }
        context.startActivity(intent);
    }

    /**
     * The picked phone entry comes back to the activity's onActivityResult under the given
     * requestCode.
     */
    public static void pickContact(Activity activity, int requestCode) {
        Intent intent = new Intent();
        //指定Action
        intent.setAction(Intent.ACTION_PICK);
        //设置数据类型
        intent.setType("vnd.android.cursor.dir/phone_v2");
        //启动Activity
        activity.startActivityForResult(intent, requestCode);
    }

}
