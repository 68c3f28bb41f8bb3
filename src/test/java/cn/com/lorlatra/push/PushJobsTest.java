/*
 * Runs the push flow end to end under Robolectric. It covers push client registration and device
 * binding against a local ApiStandInServer, delivery of messages to the web page or to the
 * notification table, routing of opened notifications, and the manifest's receiver and service
 * entries. Each test starts a new server, puts its base URL in the lorlatra.server_url property,
 * plants a Timber tree that collects log text, and empties the notification table. Broadcasts are
 * followed by idling the main looper so receivers have run before the asserts. Work on other
 * threads is awaited by polling with await.
 */
package cn.com.lorlatra.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import cn.com.lorlatra.bean.NameBean;
import cn.com.lorlatra.bridge.AppVersionKeys;
import cn.com.lorlatra.bus.RxBus;
import cn.com.lorlatra.dao.NotificationDao;
import cn.com.lorlatra.helper.SpUtil;
import cn.com.lorlatra.jsbridge.NativeApp;
import cn.com.lorlatra.model.JPushLaunchModel;
import cn.com.lorlatra.service.PushService;
import cn.com.lorlatra.store.UserInfoStore;
import cn.com.lorlatra.ui.activity.main.MainActivity;
import cn.com.lorlatra.web.JsWebViewClient;
import cn.jpush.android.api.JPushInterface;
import io.reactivex.disposables.Disposable;
import standin.server.ApiStandInServer;
import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /**
     * Action of the push client's custom-message broadcast, sent through push().
     */
    private static final String MESSAGE = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    /**
     * Action of the push client's notification-opened broadcast, sent through push().
     */
    private static final String OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    private ApiStandInServer server;
    private Application app;
    /**
     * Kept so tearDown can take MainActivity down. It stays null in tests that never start it.
     */
    private ActivityController<MainActivity> main;
    /**
     * RxBus subscription made by the opened-notification test. It is disposed in tearDown so it
     * cannot record events from a later test.
     */
    private Disposable routes;
    /**
     * Message text of every Timber call made while the tree is planted. It is read by the
     * receiver-routing test.
     */
    private final List<String> logs = new CopyOnWriteArrayList<>();
    /**
     * Records only the message, not priority, tag or throwable. It is planted in setUp and
     * uprooted in tearDown, so each test has exactly one such tree.
     */
    private final Timber.Tree tree = new Timber.Tree() {
        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            logs.add(message);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port, so baseUrl() must be read after start.
        server = ApiStandInServer.start(0, new File("stubs/server-data"));
        // Sets the server URL for this test only; tearDown clears the property again.
        System.setProperty("lorlatra.server_url", server.baseUrl());
        Timber.plant(tree);
        app = RuntimeEnvironment.getApplication();
        NotificationDao.getInstance().deleteAll(); // the xUtils database outlives the test's Application
    }

    @After
    public void tearDown() {
        // Walks the activity back through pause, stop and destroy in lifecycle order before the
        // server goes away.
        if (main != null) main.pause().stop().destroy();
        if (routes != null) routes.dispose();
        server.stop();
        System.clearProperty("lorlatra.server_url");
        Timber.uproot(tree);
    }

    /**
     * Polls done every 50 ms and idles the main looper each round, so work the app posts there can
     * run. It fails the test after 10 s of wall time.
     */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more idle runs whatever the step that made done true had just posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts the app's task and process in front, or another app's. */
    private void inFront(boolean front) {
        // Sets both the running task list and the process importance, so the two views of what is
        // in front agree.
        ActivityManager am = app.getSystemService(ActivityManager.class);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // Only the package of the top activity changes; the class name "Top" plays no part in the
        // check.
        task.topActivity = new ComponentName(front ? app.getPackageName() : "com.other.app", "Top");
        shadowOf(am).setTasks(Collections.singletonList(task));
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am).setProcesses(Collections.singletonList(process));
    }

    /** Sends a push broadcast the way the push client does: no category, the app's package. */
    private void push(String action, String extra) {
        // The payload goes in the "cn.jpush.android.EXTRA" extra. Idling right after makes the
        // receiver run before the caller's next step.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra("cn.jpush.android.EXTRA", extra));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity startMain(Intent intent) throws InterruptedException {
        // setup() drives the activity through create, start and resume.
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // the RxBus subscriptions are made on a background thread just before it starts the H5 check
        await("main page set-up", () -> !SpUtil.getStringOrEmpty(null, AppVersionKeys.remoteUrlKey).isEmpty());
        // The activity is also kept in main so that tearDown can end its lifecycle.
        return main.get();
    }

    private String lastJs() {
        // The shadow WebView keeps only the latest evaluated script, so each call sees what the
        // page was last told.
        return shadowOf((android.webkit.WebView) main.get().getWebView().getView()).getLastEvaluatedJavascript();
    }

    private int stored() {
        List<?> rows = NotificationDao.getInstance().findAll();
        // findAll may give null for an empty table, which counts as zero rows.
        return rows == null ? 0 : rows.size();
    }

    @Test
    public void registrationStoresRegIdAndBindsTheDevice() throws Exception {
        // The user id is stored before init, so the binding request can carry it.
        UserInfoStore.getInstance().put("userId", "1002");
        JPushInterface.init(app);
        shadowOf(Looper.getMainLooper()).idle();

        String regId = JPushInterface.getRegistrationID(app);
        assertEquals(regId, UserInfoStore.getInstance().getValue("regId"));
        // The binding runs off the main thread. BIND_STATUS turning true marks that the server has
        // answered.
        await("binding", () -> SpUtil.getBoolean(null, "BIND_STATUS"));
        // The server keys bound devices by registration id; the bound user must be the one stored
        // above.
        assertEquals("1002", server.boundDevices().get(regId).get("userId"));
        assertEquals(regId, JPushInterface.getAlias(app));
    }

    @Test
    public void messageGoesToThePageWhenInFrontAndReadyElseIsStoredUntilInith5() throws Exception {
        UserInfoStore.getInstance().put("userId", "1001");
        MainActivity activity = startMain(new Intent(app, MainActivity.class));

        // Two messages are stored for two reasons: the first arrives with another app in front,
        // the second while the page has not yet called inith5.
        inFront(false);
        push(MESSAGE, "{\"id\":\"m1\",\"msg\":\"first\"}");
        inFront(true); // in front, but the page is not ready yet
        push(MESSAGE, "{\"id\":\"m2\",\"msg\":\"second\"}");
        assertEquals(2, stored());

        // The page's inith5 call, made through the bridge with no callback, marks the page ready
        // and starts handing over the stored rows.
        new NativeApp(activity).handler("{\"method\":\"inith5\",\"params\":{}}", null);
        await("stored messages handed over", () -> stored() == 0);
        assertTrue(SpUtil.getBoolean(null, "IS_XWALK_READY"));
        // Only the last script is kept. This checks that m2, the newer stored message, was the
        // last one handed to pushMessage.
        assertTrue(lastJs(), lastJs().contains("pushMessage") && lastJs().contains("m2"));

        // In front and ready: the message goes straight to the page and nothing is stored.
        push(MESSAGE, "{\"id\":\"m3\",\"msg\":\"live\"}");
        assertTrue(lastJs(), lastJs().contains("pushMessage") && lastJs().contains("m3"));
        assertEquals(0, stored());
        inFront(false); // ready, but in the background
        // Ready but in the background, so the message is stored again: one row.
        push(MESSAGE, "{\"id\":\"m4\",\"msg\":\"later\"}");
        assertEquals(1, stored());
    }

    @Test
    public void openedNotificationStartsMainWithItsRouteOrLoadsItInFront() throws Exception {
        // With the app in the background, an opened notification must start MainActivity.
        inFront(false);
        push(OPENED, "{\"target\":\"#order\",\"targetId\":\"42\"}");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The route is target, a slash and targetId: "#order" and "42" give "#order/42".
        assertEquals("#order/42", ((JPushLaunchModel) started.getParcelableExtra("url")).getUrl());

        // The started intent is reused, so main gets the route in its "url" extra.
        MainActivity activity = startMain(started);
        List<String> loaded = new CopyOnWriteArrayList<>();
        // Each NameBean event on the bus records the script evaluated at that moment.
        routes = RxBus.getInstance().subscribe(NameBean.class, name -> loaded.add(lastJs()));
        String pageUrl = shadowOf((android.webkit.WebView) activity.getWebView().getView()).getLastLoadedUrl();
        ((JsWebViewClient) activity.getWebView().getWebViewClient()).onPageFinished(activity.getWebView(), pageUrl);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one route load, and it is the notification's route.
        assertEquals(Collections.singletonList("window.location.href='#order/42'"), loaded);

        inFront(true);
        // With the app in front, the route "#coupon/7" is loaded in the open page through
        // JavaScript instead of by starting an activity.
        push(OPENED, "{\"target\":\"#coupon\",\"targetId\":\"7\"}");
        assertEquals("window.location.href='#coupon/7'", lastJs());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pushReceiverLogsTheRegistrationIdAndTheManifestRoutesWhatThePushClientSends() {
        // the client's broadcasts carry no category: the manifest's filters must still match them
        String[][] routes = {{JPushInterface.ACTION_REGISTRATION_ID, "JPushReceiver"}, {MESSAGE, "JPushReceiver"},
                {OPENED, "JPushReceiver"}, {JPushInterface.ACTION_RECEIVE_MESSAGE, "PushReceiver"}};
        // Each action, sent with the app's package and no category, must resolve first to the
        // named class in cn.com.lorlatra.receiver.
        for (String[] route : routes) {
            List<ResolveInfo> found = app.getPackageManager().queryBroadcastReceivers(
                    new Intent(route[0]).setPackage(app.getPackageName()), 0);
            assertEquals(route[0], "cn.com.lorlatra.receiver." + route[1], found.get(0).activityInfo.name);
        }
        // A registration id sent to PushReceiver must be logged as "p1 " followed by the id.
        app.sendBroadcast(new Intent(JPushInterface.ACTION_RECEIVE_MESSAGE).setPackage(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_REGISTRATION_ID, "reg-42"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logs.contains("p1 reg-42"));

        // The service is resolved by its intent action, within the app's own package.
        ResolveInfo service = app.getPackageManager().resolveService(
                new Intent("cn.jiguang.user.service.action").setPackage(app.getPackageName()), 0);
        assertEquals(PushService.class.getName(), service.serviceInfo.name);
    }
}
