package cn.com.lorlatra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import cn.com.lorlatra.ui.activity.WelcomeGuideActivity;
import standin.server.ApiStandInServer;

/**
 * Starts the app in its host, Robolectric: the manifest's Application, then the launcher activity and
 * every activity it starts in turn. For each screen it prints the visible views and writes
 * target/start-N-Screen.png. Not a test (no *Test name); run it with
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiStandInServer server = ApiStandInServer.start(0, new File("stubs/server-data"));
        System.setProperty("lorlatra.server_url", server.baseUrl());
        try {
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("Application " + app.getClass().getName() + ", stand-in server " + server.baseUrl());
            Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            for (int n = 1; next != null && n <= 5; n++) {
                Class<? extends Activity> screen =
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(screen, next).setup().get();
                runFor(3);
                show(n, activity);
                next = shadowOf(app).getNextStartedActivity();
                if (next == null && activity instanceof WelcomeGuideActivity) {
                    System.out.println("  (tap btn_login, as the user does once the bundle is ready)");
                    activity.findViewById(R.id.btn_login).performClick();
                    next = shadowOf(app).getNextStartedActivity();
                }
            }
        } finally {
            server.stop();
            System.clearProperty("lorlatra.server_url");
        }
    }

    /** Runs the main looper for that many seconds of app time; background threads get real time too. */
    private static void runFor(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
        }
    }

    private static void show(int n, Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        System.out.println("Screen " + n + ": " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        print(activity.findViewById(android.R.id.content), "  ");
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target", "start-" + n + "-" + name + ".png");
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
