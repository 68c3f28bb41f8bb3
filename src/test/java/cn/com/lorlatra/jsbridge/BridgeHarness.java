package cn.com.lorlatra.jsbridge;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import cn.com.lorlatra.ui.activity.InnerWebBrowser;
import cn.com.lorlatra.ui.activity.main.MainActivity;
import cn.com.pgy.bases.BaseActivity;

/** The page's side of the bridge for the tests: sends a message, collects the replies. */
abstract class BridgeHarness {

    final List<String> replies = new CopyOnWriteArrayList<>();

    /** From here on a receiver registered without RECEIVER_(NOT_)EXPORTED throws, as on API 34+. */
    static void enforceReceiverExportFlags() {
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
    }

    @After
    public void stopEnforcing() {
        System.clearProperty("robolectric.validateReceiverExportFlags");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends {"method": method, "params": params} as the page does. */
    void call(BaseActivity host, String method, String params) {
        new NativeApp(host).handler("{\"method\":\"" + method + "\",\"params\":" + params + "}", replies::add);
        idle();
    }

    /** MainActivity subscribes to the bus in the background: sends again until script runs on its page. */
    void callUntilPageRuns(MainActivity main, String method, String params, String script) {
        for (int i = 0; i < 20 && !lastScript(main).contains(script); i++) {
            call(main, method, params);
            waitFor(25, () -> lastScript(main).contains(script));
        }
    }

    /** The next reply (background work gets up to 10 s). */
    JSONObject reply() {
        assertTrue("no reply", waitFor(500, () -> !replies.isEmpty()));
        return JSON.parseObject(replies.remove(0));
    }

    /** Idles the main looper every 20 ms, at most rounds times, until done. */
    static boolean waitFor(int rounds, BooleanSupplier done) {
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return done.getAsBoolean();
    }

    static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static InnerWebBrowser browser(String url) {
        Bundle data = new Bundle();
        data.putString("url", url);
        return Robolectric.buildActivity(InnerWebBrowser.class, new Intent().putExtra("data", data)).setup().get();
    }

    /** The system WebView under the page's X5 WebView (what Robolectric records). */
    static android.webkit.WebView page(BaseActivity host) {
        return (android.webkit.WebView) host.getWebView().getView();
    }

    static String lastScript(BaseActivity host) {
        String js = shadowOf(page(host)).getLastEvaluatedJavascript();
        return js == null ? "" : js;
    }
}
