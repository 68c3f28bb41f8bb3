/*
 * Runs the app's start paths under Robolectric: splash to guide on a first launch, the guide
 * unzipping the bundle, a failed copy, later launches with and without a splash ad, and main's
 * choice of page plus its bridge reply. Background work runs on real threads, so tests poll with
 * waitFor, which also idles the main looper. ApiStandInServer is started only in tests that need
 * it, and its address travels through the lorlatra.server_url property, which is cleared before
 * and after each test. Started screens are read from the shadow of the activity that launched
 * them.
 */
package cn.com.lorlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xutils.x;

import cn.com.lorlatra.api.H5UrlChecker;
import cn.com.lorlatra.application.Yoren;
import cn.com.lorlatra.bridge.AppVersionKeys;
import cn.com.lorlatra.bridge.CachePaths;
import cn.com.lorlatra.crash.CrashHandler;
import cn.com.lorlatra.dao.AdDao;
import cn.com.lorlatra.db.dbmodel.AdDbModel;
import cn.com.lorlatra.helper.SpUtil;
import cn.com.lorlatra.model.JPushLaunchModel;
import cn.com.lorlatra.support.HotUpdate;
import cn.com.lorlatra.support.ParamKeys;
import cn.com.lorlatra.ui.activity.WelcomeGuideActivity;
import cn.com.lorlatra.ui.activity.main.MainActivity;
import cn.com.lorlatra.ui.activity.splash.SplashActivity;
import cn.com.lorlatra.view.SrsWebView;
import standin.server.ApiStandInServer;
import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * AdActions.skip reads this flag to choose between guide and main. The guide sets it after
     * unzipping, and tests set it to act as a later launch.
     */
    private static final String NOT_FIRST = "hot_update_is_not_first_open";
    private ApiStandInServer server;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Cleared so that a test which never calls startServer runs with no server address left
        // over from another test.
        System.clearProperty("lorlatra.server_url");
        // HotUpdate and CachePaths fix their folders on first use in this JVM, while Robolectric gives
        // each test a new data dir: make sure those folders exist. The xUtils database outlives a test.
        new File(HotUpdate.INSTANCE.getForKeepDir()).getParentFile().mkdirs();
        new File(CachePaths.cacheDirPath).mkdirs();
        // Empties the ad table, which the xUtils database carries between tests, so only the ad
        // test sees a splash ad.
        AdDao.getInstance().deleteAll();
    }

    /** Only where a test needs it: with a server up, H5UrlChecker may switch main to the online page. */
    private void startServer() throws Exception {
        server = ApiStandInServer.start(0, new File("stubs/server-data"));
        // Set as a system property that setUp and tearDown both clear, so it reaches only the test
        // that started the server.
        System.setProperty("lorlatra.server_url", server.baseUrl());
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        System.clearProperty("lorlatra.server_url");
    }

    @Test
    public void applicationStartsAndFirstLaunchOpensTheGuide() {
        assertTrue(app instanceof Yoren);
        assertSame(app, Yoren.Companion.getContext());
        assertSame(app, com.blankj.utilcode.util.Utils.getApp());
        assertTrue(x.app() instanceof Yoren); // xUtils keeps the first Application of the JVM
        assertTrue(Timber.treeCount() > 0);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

        // setup() drives create, start and resume. With the not-first flag unset, the splash goes
        // to the guide and finishes.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertStarted(WelcomeGuideActivity.class, splash);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void guideUnzipsTheBundleAndItsButtonEntersMain() throws Exception {
        WelcomeGuideActivity guide = Robolectric.buildActivity(WelcomeGuideActivity.class).setup().get();
        assertTrue(waitFor(() -> SpUtil.getBoolean(app, NOT_FIRST))); // unzipped off the main thread
        // Both zips must exist after the unzip: deploy.zip in the keep folder and all.zip in the
        // patch folder.
        assertTrue(new File(HotUpdate.INSTANCE.getForKeepDir(), "deploy.zip").isFile());
        assertTrue(new File(HotUpdate.INSTANCE.getForPatchDir(), "all.zip").isFile());
        String loadPath = SpUtil.getStringFromAppContext(HotUpdate.INSTANCE.getLoadPathKey());
        assertTrue(new File(loadPath + "deploy/index.html").isFile());
        assertTrue(SpUtil.getBoolean(app, NOT_FIRST));

        // The button starts main only once the flag above is set.
        // aFailedCopyIsReportedAndTheGuideButtonWaits checks the other case.
        guide.findViewById(R.id.btn_login).performClick();
        assertStarted(MainActivity.class, guide);
        assertTrue(guide.isFinishing());
    }

    @Test
    public void aFailedCopyIsReportedAndTheGuideButtonWaits() throws Exception {
        startServer();
        // Replaces the keep folder with a plain file. The file is deleted in finally so that later
        // tests in the same JVM do not meet it.
        File keep = new File(HotUpdate.INSTANCE.getForKeepDir());
        com.blankj.utilcode.util.FileUtils.delete(keep);
        assertTrue(keep.createNewFile()); // a file where the folder should be: the copy fails
        try {
            WelcomeGuideActivity guide = Robolectric.buildActivity(WelcomeGuideActivity.class).setup().get();
            // The failure is seen only through the server, so the test waits for a hot update
            // report whose error_type is badzip.
            assertTrue(waitFor(() -> server.hotUpdateReports().stream()
                    .anyMatch(r -> "badzip".equals(r.get("error_type")))));
            assertFalse(SpUtil.getBoolean(app, NOT_FIRST));
            guide.findViewById(R.id.btn_login).performClick();
            // No started screen means the button ignored the click while the unzip flag stayed
            // false.
            assertNull(shadowOf(guide).getNextStartedActivity());
        } finally {
            keep.delete();
        }
    }

    @Test
    public void laterLaunchWithoutAdStartsTheServicesAndGoesStraightToMain() throws Exception {
        startServer();
        // Acts as a later launch. With no ad stored, the splash leaves for main without showing
        // its image.
        SpUtil.put(NOT_FIRST, true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(waitFor(splash::isFinishing));
        assertStarted(MainActivity.class, splash);
        assertEquals(View.GONE, splash.findViewById(R.id.iv_splash).getVisibility());
        assertTrue(waitFor(() -> SpUtil.getBoolean(app, AppVersionKeys.appVersionOnlineKey))); // H5UrlChecker ran
    }

    @Test
    public void storedSplashAdIsShownThreeSecondsAndCanBeClickedOrSkipped() throws Exception {
        SpUtil.put(NOT_FIRST, true);
        SpUtil.put(ParamKeys.REGION_BLOCK_CODE, "R1");
        AdDbModel ad = new AdDbModel();
        ad.setId(7);
        ad.setDisplayType("start");
        ad.setTitle("R1");
        // The ad is valid from one minute ago (60 000 ms) to ten minutes ahead (600 000 ms), so it
        // is in its window whenever the test runs.
        ad.setOpenBeginDt(System.currentTimeMillis() - 60_000);
        ad.setOpenEndDt(System.currentTimeMillis() + 600_000);
        ad.setRedirectType(0);
        ad.setRedirectUrl("http://127.0.0.1/ad.html");
        assertTrue(AdDao.getInstance().save(ad));
        // The ad image goes into the cache folder under a name built from the ad's id, 7.
        Files.copy(new File("stubs/server-data/ads/sh-1.png").toPath(), new File(CachePaths.cacheDirPath + "7.jpg").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);

        SplashActivity clicked = showAdSplash();
        assertEquals(View.VISIBLE, clicked.findViewById(R.id.bottom_logo_lay).getVisibility());
        // A click goes through AdActions.click. redirectType 0 starts main with the ad's URL
        // wrapped in a JPushLaunchModel under the url extra.
        clicked.findViewById(R.id.iv_splash).performClick();
        Intent next = assertStarted(MainActivity.class, clicked);
        assertEquals(ad.getRedirectUrl(), ((JPushLaunchModel) next.getParcelableExtra("url")).getUrl());

        SplashActivity skipped = showAdSplash();
        // tv_action leads to AdActions.skip, which sends a later launch to main with no url extra.
        skipped.findViewById(R.id.tv_action).performClick();
        assertNull(assertStarted(MainActivity.class, skipped).getParcelableExtra("url"));

        SplashActivity waited = showAdSplash();
        long shownAt = System.currentTimeMillis();
        assertTrue(waitFor(waited::isFinishing));
        // The splash waits about three seconds before leaving on its own. The 2 900 ms bound
        // leaves room for timer and clock rounding.
        assertTrue(System.currentTimeMillis() - shownAt >= 2_900);
        assertStarted(MainActivity.class, waited);
    }

    @Test
    public void mainLoadsTheBundlePageOrTheOnlineH5UrlAndAnswersTheBridge() throws Exception {
        // No server yet: nothing can mark the online page, so main unzips and loads the bundle.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String loadPath = SpUtil.getStringFromAppContext(HotUpdate.INSTANCE.getLoadPathKey());
        assertTrue(new File(loadPath + "deploy/index.html").isFile());
        // This is the first url main loaded, built by resolvePageUrl from the load path set while
        // unzipping.
        assertEquals("file://" + loadPath + "deploy/index.html", lastLoadedUrl(main));

        SrsWebView webView = main.getWebView();
        // A bridge message shaped as the page sends it: handler srsBridge, callback id cb1, and
        // data holding a JSON string that asks for getAppVersion.
        webView.getJsInterface().postMessage("{\"handlerName\":\"srsBridge\",\"callbackId\":\"cb1\","
                + "\"data\":\"{\\\"method\\\":\\\"getAppVersion\\\",\\\"params\\\":{}}\"}");
        // The reply is read from the last JavaScript the WebView evaluated. It is polled because
        // it need not be ready when postMessage returns.
        assertTrue(waitFor(() -> {
            String js = shadowOf((android.webkit.WebView) webView.getView()).getLastEvaluatedJavascript();
            return js != null && js.contains("cb1") && js.contains("0.1");
        }));
        // The bundle page may not read other files or origins, and a certificate error cancels the load.
        android.webkit.WebView web = (android.webkit.WebView) webView.getView();
        assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs() || web.getSettings().getAllowFileAccessFromFileURLs());
        boolean[] cancelled = {false};
        // Calls the page's client with an untrusted-certificate error and a handler that only
        // records whether cancel was called.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, new android.webkit.SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, new android.net.http.SslError(android.net.http.SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://127.0.0.1/"));
        assertTrue(cancelled[0]);

        startServer();
        // Runs the check directly now that the server is up, rather than relying on a splash to
        // start it.
        H5UrlChecker.Companion.getInstance().checkH5Url();
        assertTrue(waitFor(() -> SpUtil.getBoolean(app, AppVersionKeys.appVersionOnlineKey)));
        // A second main built after the flag is set has no url in its WebView yet. getWebContext
        // therefore resolves to the stored remote address.
        MainActivity online = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(server.baseUrl() + "h5/index.html", lastLoadedUrl(online));
    }

    private SplashActivity showAdSplash() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The visible ad image marks the ad screen as up. Nothing may have been started yet, so
        // each caller begins from a splash that is still waiting.
        assertTrue(waitFor(() -> splash.findViewById(R.id.iv_splash).getVisibility() == View.VISIBLE));
        assertNull(shadowOf(splash).getNextStartedActivity());
        return splash;
    }

    /**
     * Pops the next started intent from the launching activity's shadow, so each call consumes one
     * start.
     */
    private static Intent assertStarted(Class<?> screen, Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private static String lastLoadedUrl(MainActivity main) {
        return shadowOf((android.webkit.WebView) main.getWebView().getView()).getLastLoadedUrl();
    }

    /** Runs the main looper until done holds, for at most 10 s (background work uses real threads). */
    private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // Sleeps 50 ms between rounds, so the condition is checked about 200 times before the 10 s
        // limit. A false result means it never held.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }
}
