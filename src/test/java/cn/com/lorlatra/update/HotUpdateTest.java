/*
 * Tests the H5 bundle hot update. HotUpdateManager asks the server for a newer bundle and starts
 * DownService to fetch a patch or a data file. The result is patched, checked by MD5 and unzipped
 * into the other load folder, with progress told by app broadcasts. HotUpdate.INSTANCE holds the
 * folder paths and the load-path key. setUp deletes those folders and the hot-update table, clears
 * the manager's requesting flag, and records the six update actions. Setting up
 * WelcomeGuideActivity lays down the kept zip and the first load folder. DownService is then built
 * from the start intent the check produced, since Robolectric only records started services.
 */
package cn.com.lorlatra.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.com.lorlatra.api.HotUpdateManager;
import cn.com.lorlatra.bridge.AppVersionKeys;
import cn.com.lorlatra.dao.HotUpdateDao;
import cn.com.lorlatra.db.dbmodel.HotUpdateDbModel;
import cn.com.lorlatra.downservice.bean.FileInfo;
import cn.com.lorlatra.downservice.bean.ThreadInfo;
import cn.com.lorlatra.downservice.db.SqliteThreadInfoDao;
import cn.com.lorlatra.downservice.service.DownService;
import cn.com.lorlatra.helper.SpUtil;
import cn.com.lorlatra.support.HotUpdate;
import cn.com.lorlatra.thread.ThreadUtils;
import cn.com.lorlatra.ui.activity.WelcomeGuideActivity;
import cn.com.lorlatra.ui.activity.main.MainActivity;
import cn.com.lorlatra.view.SrsWebView;
import standin.server.ApiStandInServer;

@RunWith(RobolectricTestRunner.class)
public class HotUpdateTest {

    /**
     * Server-side bundle zips, each named by its version.
     */
    private static final File BUNDLES = new File("stubs/server-data/bundles");
    /**
     * Version the server offers as newest, and the name of its zip under BUNDLES.
     */
    private static final String NEW_VERSION = "20240601120000";
    /**
     * Every recorded update action in the order received, repeats included.
     */
    private final List<String> broadcasts = new CopyOnWriteArrayList<>();
    private final HotUpdate hot = HotUpdate.INSTANCE;
    private final HotUpdateManager manager = HotUpdateManager.Companion.getInstance();
    private ApiStandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = ApiStandInServer.start(0, new File("stubs/server-data"));
        System.setProperty("lorlatra.server_url", server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        // HotUpdate fixes its folders on first use in this JVM; Robolectric gives each test a new data dir,
        // and the bundle an earlier test left there must not reach this one.
        for (String dir : new String[]{hot.getForKeepDir(), hot.getForLoadDir(), hot.getForLoadBroDir(), hot.getForPatchDir()}) {
            // Deletes each folder with everything in it; a folder that does not exist is simply
            // skipped.
            deleteTree(new File(dir));
        }
        // Recreates the parent of the keep folder, so later writes there have a folder to go into.
        new File(hot.getForKeepDir()).getParentFile().mkdirs();
        HotUpdateDao.getInstance().deleteAll();
        manager.resetRequesting();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"HAS_UPDATE", "NO_UPDATE", "ACTION_UPDATE", "ACTION_FINISH", "HOT_UPDATE_SUCCESS", "HOT_UPDATE_FAIL"}) {
            filter.addAction(a);
        }
        // Not exported, so only broadcasts from inside the app are recorded.
        ContextCompat.registerReceiver(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("lorlatra.server_url");
    }

    @Test
    public void anUpdateIsDownloadedPatchedAndUnzippedIntoTheOtherLoadFolder() throws Exception {
        Robolectric.buildActivity(WelcomeGuideActivity.class).setup();
        // Before any update, the page loads from the first load folder.
        assertEquals(hot.getForLoadDir(), loadPath());

        Intent start = checkAndAwaitDownService();
        FileInfo info = (FileInfo) start.getSerializableExtra("fileInfo");
        // A kept zip exists, so the server sends a patch file rather than the whole data file.
        assertEquals(hot.getPatchFileName(), info.getFileName());
        assertTrue(info.getUrl().startsWith(server.baseUrl() + "app/hotupdate/file/"));
        // Creating the service and starting command 1 runs the download as a real start would.
        Robolectric.buildService(DownService.class, start).create().startCommand(0, 1);

        // Waits for either outcome, so a failure shows up in the list below instead of as a
        // timeout.
        assertNotNull(waitFor(() -> broadcasts.contains("HOT_UPDATE_SUCCESS") || broadcasts.contains("HOT_UPDATE_FAIL") ? true : null));
        // distinct() keeps first-seen order and folds repeats, such as more than one progress
        // broadcast.
        assertEquals(Arrays.asList("HAS_UPDATE", "ACTION_UPDATE", "ACTION_FINISH", "HOT_UPDATE_SUCCESS"),
                broadcasts.stream().distinct().collect(java.util.stream.Collectors.toList()));
        // The load path moves to the other folder, the one the new bundle was unzipped into.
        assertEquals(hot.getForLoadBroDir(), loadPath());
        assertEquals(bundlePage(NEW_VERSION), read(new File(hot.getForLoadBroDir(), "deploy/index.html")));
        // The kept zip is now the new bundle, compared by MD5.
        assertEquals(hot.computeMd5(new File(BUNDLES, NEW_VERSION + ".zip")),
                hot.computeMd5(new File(hot.getForKeepDir(), hot.getDeployZipName())));
        // The table row ends up recording the new version.
        HotUpdateDbModel stored = waitFor(() -> {
            HotUpdateDbModel m = HotUpdateDao.getInstance().findFirst();
            return m != null && NEW_VERSION.equals(m.getNv()) ? m : null;
        });
        assertNotNull(stored);
        // a check left running by an earlier test may report "network"; this update reports nothing else
        assertTrue(server.hotUpdateReports().stream().allMatch(r -> "network".equals(r.get("error_type"))));
    }

    @Test
    public void withoutAKeptZipTheDataFileIsPatchedFromAllZip() throws Exception {
        Robolectric.buildActivity(WelcomeGuideActivity.class).setup();
        assertTrue(new File(hot.getForKeepDir(), hot.getDeployZipName()).delete()); // the server gets cvmd5 "0"

        Intent start = checkAndAwaitDownService();
        // Without a kept zip, the download is the data file, which is then patched from the whole
        // zip.
        assertEquals(hot.getDataFileName(), ((FileInfo) start.getSerializableExtra("fileInfo")).getFileName());
        Robolectric.buildService(DownService.class, start).create().startCommand(0, 1);

        assertNotNull(waitFor(() -> broadcasts.contains("HOT_UPDATE_SUCCESS") || broadcasts.contains("HOT_UPDATE_FAIL") ? true : null));
        assertTrue(broadcasts.contains("HOT_UPDATE_SUCCESS"));
        assertEquals(hot.getForLoadBroDir(), loadPath());
        assertEquals(bundlePage(NEW_VERSION), read(new File(hot.getForLoadBroDir(), "deploy/index.html")));
    }

    @Test
    public void theNewestBundleGetsNoUpdateAndChecksWaitTheInterval() throws Exception {
        Robolectric.buildActivity(WelcomeGuideActivity.class).setup();
        // The kept zip is already the newest bundle, so the server answers with no update.
        Files.copy(new File(BUNDLES, NEW_VERSION + ".zip").toPath(), new File(hot.getForKeepDir(), hot.getDeployZipName()).toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);

        manager.checkForUpdate();
        assertNotNull(waitFor(() -> broadcasts.contains("NO_UPDATE") ? true : null));
        assertEquals("20200513165005", HotUpdateDao.getInstance().findFirst().getNv()); // the bundled version was sent
        // Drains every started service; none of them may be a DownService.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            assertFalse(isDownService(next));
        }

        manager.checkForUpdate(); // within 300 s of the last check: no request
        // Gives a request time to happen; the count stays at one broadcast.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.size());

        // Clearing the request time lets the next check go out, and it also answers NO_UPDATE.
        manager.resetRequestTime();
        manager.checkForUpdate();
        assertNotNull(waitFor(() -> broadcasts.size() == 2 ? true : null));
        assertEquals(Arrays.asList("NO_UPDATE", "NO_UPDATE"), broadcasts);
    }

    @Test
    public void aPatchedZipWithTheWrongMd5FailsAndIsReported() throws Exception {
        WelcomeGuideActivity guide = Robolectric.buildActivity(WelcomeGuideActivity.class).setup().get();
        // The current page, kept to show that a failed update leaves it alone.
        String oldPage = read(new File(hot.getForLoadDir(), "deploy/index.html"));
        Intent start = checkAndAwaitDownService();
        // The kept zip changes after the check: the patch applies, but the result is not the new bundle.
        try (RandomAccessFile kept = new RandomAccessFile(new File(hot.getForKeepDir(), hot.getDeployZipName()), "rw")) {
            kept.write(new byte[]{1, 2, 3, 4}); // the zip header, which the patch builds on
        }
        Robolectric.buildService(DownService.class, start).create().startCommand(0, 1);

        assertNotNull(waitFor(() -> broadcasts.contains("HOT_UPDATE_FAIL") ? true : null));
        assertFalse(broadcasts.contains("HOT_UPDATE_SUCCESS"));
        assertNotNull(waitFor(() -> server.hotUpdateReports().stream().anyMatch(r -> "report".equals(r.get("action"))
                && "badmd5".equals(r.get("error_type")) && "zip".equals(r.get("file_type"))) ? true : null));
        // After the failure the load path, the old page and the splash screen all stay as they
        // were, and a toast tells the user.
        assertEquals(hot.getForLoadDir(), loadPath());
        assertEquals(oldPage, read(new File(hot.getForLoadDir(), "deploy/index.html")));
        assertEquals("软件更新失败，请重新启动APP，尝试再次更新。", ShadowToast.getTextOfLatestToast());
        assertFalse(guide.isFinishing());
    }

    @Test
    public void aKeptDownloadRecordIsFoundByItsVersion() {
        // A record inserted is found by its version and is gone after delete.
        SqliteThreadInfoDao dao = new SqliteThreadInfoDao(app);
        ThreadInfo kept = new ThreadInfo("20240101000000", server.baseUrl() + "app/hotupdate/file/1", 0, 99);
        dao.insert(kept);
        assertTrue(dao.exists("20240101000000", 0));
        dao.delete(kept);
        assertFalse(dao.exists("20240101000000", 0));
    }

    @Test
    public void aKeptDownloadWhoseFileTheServerNoLongerHasFailsTheUpdate() throws Exception {
        Robolectric.buildActivity(WelcomeGuideActivity.class).setup();
        Intent start = checkAndAwaitDownService();
        // an earlier download of this version was cut off and kept its record; the server has since dropped that file
        SqliteThreadInfoDao dao = new SqliteThreadInfoDao(app);
        String gone = server.baseUrl() + "app/hotupdate/file/gone";
        // Stores a record with the offered version but a URL the server does not serve.
        dao.insert(new ThreadInfo(((FileInfo) start.getSerializableExtra("fileInfo")).getVersion(), gone, 0, 0));
        try {
            Robolectric.buildService(DownService.class, start).create().startCommand(0, 1);
            assertNotNull(waitFor(() -> broadcasts.contains("HOT_UPDATE_FAIL") ? true : null));
        } finally {
            // Removed in finally, so the record does not outlive the test even if the wait fails.
            dao.deleteByUrl(gone);
        }
    }

    @Test
    public void mainReloadsThePageAfterAnUpdateWhenThePageAgrees() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SrsWebView webView = main.getWebView();
        android.webkit.WebView view = (android.webkit.WebView) webView.getView();
        // Main's own H5 check settles first; the bundle is then used offline, from the folder an update unzipped to.
        assertNotNull(waitFor(() -> SpUtil.getStringOrEmpty(app, AppVersionKeys.remoteUrlKey).isEmpty() ? null : true));
        // Marks the app offline and sets the load path to the second folder, so newUrl is the page
        // an update would switch to.
        SpUtil.put(AppVersionKeys.appVersionOnlineKey, false);
        SpUtil.putStringToAppContext(hot.getLoadPathKey(), hot.getForLoadBroDir());
        String newUrl = "file://" + hot.getForLoadBroDir() + "deploy/index.html";

        // After the success broadcast, main asks the page through newH5Version instead of
        // reloading at once.
        app.sendBroadcast(new Intent("HOT_UPDATE_SUCCESS"));
        String ask = waitFor(() -> {
            String js = shadowOf(view).getLastEvaluatedJavascript();
            return js != null && js.contains("newH5Version") ? js : null;
        });
        assertNotNull(ask);
        assertFalse(newUrl.equals(shadowOf(view).getLastLoadedUrl()));
        // The JSON object runs from the first '{' to the last '}' of the script, and it carries
        // the callbackId to answer.
        String callbackId = JSON.parseObject(ask.substring(ask.indexOf('{'), ask.lastIndexOf('}') + 1)).getString("callbackId");
        // The page answers that callback with 1. Only then does main load the new page.
        webView.getJsInterface().postMessage("{\"responseId\":\"" + callbackId + "\",\"responseData\":1}");
        assertNotNull(waitFor(() -> newUrl.equals(shadowOf(view).getLastLoadedUrl()) ? true : null));
    }

    /** The check as the splash screen runs it, off the main thread; returns the DownService start it leads to. */
    private Intent checkAndAwaitDownService() throws Exception {
        Intent start = null;
        // a check left running by an earlier test may stamp the request time or hold the flag: then ask again
        for (int attempt = 0; attempt < 3 && start == null; attempt++) {
            manager.resetRequesting();
            manager.resetRequestTime();
            ThreadUtils.runInBackground(manager::checkForUpdate);
            start = waitFor(8_000, () -> {
                // Starts of other services are consumed and skipped.
                Intent next = shadowOf(app).getNextStartedService(); // other services (SDKs) may start too
                return next != null && isDownService(next) ? next : null;
            });
        }
        assertNotNull("broadcasts: " + broadcasts, start);
        assertEquals(DownService.ACTION_START, start.getAction());
        return start;
    }

    private static void deleteTree(File file) {
        // Depth-first delete. listFiles gives null for a plain file or a missing path, and then
        // only the file itself is deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        file.delete();
    }

    private static boolean isDownService(Intent intent) {
        // An intent without a component is not the DownService start.
        return intent.getComponent() != null && DownService.class.getName().equals(intent.getComponent().getClassName());
    }

    private String loadPath() {
        // Load folder currently stored under HotUpdate's load-path key.
        return SpUtil.getStringFromAppContext(hot.getLoadPathKey());
    }

    private static String bundlePage(String version) throws Exception {
        try (ZipFile zip = new ZipFile(new File(BUNDLES, version + ".zip"))) {
            // The index page inside a server zip, read as UTF-8, for comparison with what was
            // unzipped.
            return new String(zip.getInputStream(zip.getEntry("deploy/index.html")).readAllBytes(), "UTF-8");
        }
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** Runs the main looper until get() gives a value, for at most 20 s (downloads and patches use real threads). */
    private static <T> T waitFor(Supplier<T> get) throws InterruptedException {
        // The default wait is 20 s, since downloads and patches use real threads.
        return waitFor(20_000, get);
    }

    private static <T> T waitFor(long millis, Supplier<T> get) throws InterruptedException {
        // Polls every 50 ms and idles the main looper before each get. It returns null once millis
        // have passed.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = get.get();
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}
