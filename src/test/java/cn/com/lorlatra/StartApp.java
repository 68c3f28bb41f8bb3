package cn.com.lorlatra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import cn.com.lorlatra.ui.activity.WelcomeGuideActivity;
import cn.com.lorlatra.ui.activity.main.MainActivity;
import cn.com.lorlatra.ui.activity.splash.SplashActivity;
import standin.server.ApiStandInServer;

/**
 * Starts the app in its host, Robolectric: the manifest's Application, then the launcher activity and
 * every activity it starts in turn, four times over as a new user would: the first launch (guide, then
 * main, where the user signs in on the page), a second (main's device init, now with a user and a region,
 * fetches the ads and the splash ad's image), a third (the splash ad shows 3 s, then main) and a fourth
 * (the splash ad is tapped). For each screen it prints the visible views and writes
 * target/start-L-N-Screen.png, and the same for a dialog over it. Not a test (no *Test name); run it with
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /** What the page sends once the user signs in (a user of stubs/server-data/users.json). */
    private static final String SIGN_IN = "{\"handlerName\":\"srsBridge\",\"callbackId\":\"signIn\",\"data\":"
            + "\"{\\\"method\\\":\\\"setKey\\\",\\\"params\\\":{\\\"key\\\":\\\"user\\\",\\\"value\\\":"
            + "{\\\"userId\\\":\\\"1001\\\",\\\"token\\\":\\\"token-alice-0001\\\"}}}\"}";

    @Test
    public void start() throws Exception {
        ApiStandInServer server = ApiStandInServer.start(0, new File("stubs/server-data"));
        System.setProperty("lorlatra.server_url", server.baseUrl());
        try {
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("Application " + app.getClass().getName() + ", stand-in server " + server.baseUrl());
            for (int launch = 1; launch <= 4; launch++) {
                System.out.println("Launch " + launch);
                List<ActivityController<? extends Activity>> screens = new ArrayList<>();
                Deque<Intent> pending = new ArrayDeque<>();
                pending.add(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
                for (int n = 1; !pending.isEmpty() && n <= 5; n++) {
                    Intent next = pending.poll();
                    Class<? extends Activity> screen =
                            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    int dialogs = ShadowDialog.getShownDialogs().size();
                    ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, next).setup();
                    screens.add(controller);
                    Activity activity = controller.get();
                    double seconds = runFor(1, app);
                    show(launch + "-" + n, activity);
                    if (activity instanceof SplashActivity && launch == 4) {
                        System.out.println("  (tap the ad, iv_splash)");
                        activity.findViewById(R.id.iv_splash).performClick();
                    } else if (activity instanceof MainActivity && launch == 1) {
                        System.out.println("  (the user signs in on the page: setKey user)");
                        ((MainActivity) activity).getWebView().getJsInterface().postMessage(SIGN_IN);
                    }
                    seconds += runFor(5, app);
                    List<Dialog> shown = ShadowDialog.getShownDialogs();
                    for (int d = dialogs; d < shown.size(); d++) {
                        if (shown.get(d).isShowing()) {
                            View window = shown.get(d).getWindow().getDecorView();
                            System.out.println("  Dialog over it: " + shown.get(d).getClass().getName());
                            print(window, "    ");
                            png(window, launch + "-" + n + "-" + activity.getClass().getSimpleName() + "-dialog" + (d - dialogs + 1));
                        }
                    }
                    if (shadowOf(app).peekNextStartedActivity() == null && activity instanceof WelcomeGuideActivity) {
                        System.out.println("  (tap btn_login, as the user does once the bundle is ready)");
                        activity.findViewById(R.id.btn_login).performClick();
                    } else if (shadowOf(app).peekNextStartedActivity() != null) {
                        System.out.println("  (it starts the next screen " + seconds + " s after it opened)");
                    }
                    // Robolectric hands the started intents back newest first: the stack builds oldest first
                    List<Intent> started = new ArrayList<>();
                    for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                        started.add(0, intent);
                    }
                    pending.addAll(started);
                }
                // the user leaves the app before starting it again
                for (int i = screens.size() - 1; i >= 0; i--) {
                    screens.get(i).pause().stop().destroy();
                }
            }
        } finally {
            server.stop();
            System.clearProperty("lorlatra.server_url");
        }
    }

    /**
     * Runs the main looper for at most that many seconds of app time, in step with real time (background
     * threads and timers run in real time), and stops early once the screen starts another. Returns the seconds run.
     */
    private static double runFor(int seconds, Application app) throws InterruptedException {
        int steps = 0;
        for (; steps < seconds * 5 && shadowOf(app).peekNextStartedActivity() == null; steps++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(200);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return steps / 5.0;
    }

    private static void show(String n, Activity activity) throws Exception {
        System.out.println("Screen " + n + ": " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        print(activity.findViewById(android.R.id.content), "  ");
        png(activity.getWindow().getDecorView(), n + "-" + activity.getClass().getSimpleName());
    }

    private static void png(View decor, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target", "start-" + name + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  -> " + png.getPath());
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) {
            try {
                line += " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (Exception ignored) {
                line += " #" + view.getId();
            }
        }
        if (view instanceof TextView) {
            line += " \"" + ((TextView) view).getText() + "\"";
        } else if (view instanceof com.tencent.smtt.sdk.WebView) {
            line += " url=" + ((com.tencent.smtt.sdk.WebView) view).getUrl();
        }
        System.out.println(line);
        if (view instanceof ViewGroup && !(view instanceof com.tencent.smtt.sdk.WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
