/*
 * Tests the bridge methods that launch other screens or apps, or that need a runtime permission.
 * Each test builds a MainActivity, sends a message through the harness and checks the started
 * intent, the JSON reply or the toast. Permissions are granted or denied on the shared Robolectric
 * application between calls, so one test covers both the allowed and the refused path. The nested
 * provider supplies the single contact row that the contact picker test reads back.
 */
package cn.com.lorlatra.jsbridge;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_CONTACTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import javax.imageio.ImageIO;

import cn.com.lorlatra.R;
import cn.com.lorlatra.ui.activity.InnerWebBrowser;
import cn.com.lorlatra.ui.activity.main.MainActivity;

/** Bridge methods that open other screens or apps, and those behind a permission. */
@RunWith(RobolectricTestRunner.class)
public class NativeAppDeviceTest extends BridgeHarness {

    /**
     * The Robolectric application whose shadow grants and denies permissions and registers
     * packages and resolvers for the tests below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void showPageOpensOuterBrowserInnerBrowserOuterAppAndInnerLink() {
        MainActivity main = main();
        // Mode outerBrowser hands the URL to any viewer through ACTION_VIEW rather than opening it
        // inside the app.
        call(main, "showPage", "{\"mode\":\"outerBrowser\",\"url\":\"https://example.com/a\"}");
        Intent outer = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outer.getAction());
        assertEquals("https://example.com/a", outer.getDataString());

        call(main, "showPage", "{\"mode\":\"innerBrowser\",\"url\":\"https://example.com/b\",\"title\":\"B\"}");
        Intent inner = shadowOf(main).getNextStartedActivity();
        // The started intent is turned into a real InnerWebBrowser, so the check covers what that
        // screen does with the URL: it loads it with file-URL cross access and mixed content both
        // turned off.
        InnerWebBrowser browser = Robolectric.buildActivity(InnerWebBrowser.class, inner).setup().get();
        assertEquals("https://example.com/b", shadowOf(page(browser)).getLastLoadedUrl());
        android.webkit.WebSettings settings = page(browser).getSettings();
        assertFalse(settings.getAllowUniversalAccessFromFileURLs() || settings.getAllowFileAccessFromFileURLs());
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());

        PackageInfo shop = new PackageInfo();
        shop.packageName = "com.example.shop";
        // The package is installed first so that outerApp can pin the intent to it; with the
        // absent package below the intent keeps no package, and the system picks the handler.
        shadowOf(app.getPackageManager()).installPackage(shop);
        call(main, "showPage", "{\"mode\":\"outerApp\",\"url\":\"market://details?id=x\",\"packageName\":\"com.example.shop\"}");
        assertEquals("com.example.shop", shadowOf(main).getNextStartedActivity().getPackage());
        call(main, "showPage", "{\"mode\":\"outerApp\",\"url\":\"market://details?id=x\",\"packageName\":\"com.absent\"}");
        assertNull(shadowOf(main).getNextStartedActivity().getPackage());

        // Retried because the first calls can arrive before MainActivity is listening; innerLink
        // navigates the main page by script instead of starting a screen.
        callUntilPageRuns(main, "showPage", "{\"mode\":\"innerLink\",\"url\":\"file:///inner.html\"}", "inner.html");
        assertEquals("window.location.href='file:///inner.html'", lastScript(main));
    }

    @Test
    public void openSecondaryWebViewLoadsTheUrlAndReportsSuccessOrTimeout() {
        MainActivity main = main();
        // Enforced after setup, so only receivers registered while handling this call are held to
        // the export-flag rule.
        enforceReceiverExportFlags();
        // Nothing answers on port 1 of localhost; the test fires onPageFinished itself instead of
        // waiting on the network.
        String params = "{\"url\":\"http://127.0.0.1:1/p\",\"titleBarDisappear\":true}";
        call(main, "openSecondaryWebView", params);
        InnerWebBrowser browser = Robolectric.buildActivity(InnerWebBrowser.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        android.webkit.WebView page = page(browser);
        assertEquals("http://127.0.0.1:1/p", shadowOf(page).getLastLoadedUrl());
        // titleBarDisappear true reaches the new screen and hides its title bar.
        assertEquals(View.GONE, browser.findViewById(R.id.title_bar).getVisibility());
        // Simulating the finished load of the requested URL is what makes the bridge answer
        // SUCCESS.
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://127.0.0.1:1/p");
        idle();
        assertEquals("SUCCESS", reply().getString("value"));

        call(main, "openSecondaryWebView", params);
        Robolectric.buildActivity(InnerWebBrowser.class, shadowOf(main).getNextStartedActivity()).setup();
        // The second page never finishes; 11 s of looper time is past the bridge's load timeout,
        // as the LOAD_TIMEOUT reply shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("LOAD_TIMEOUT", reply().getString("error"));
        // Each open answers once: no late SUCCESS or repeated timeout is left in the queue.
        assertTrue(replies.isEmpty());
    }

    @Test
    public void getContactsAnswersThePickedContactsNumber() {
        // Registers the stub provider under the contacts authority, so the bridge's query on the
        // returned data URI is answered by it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(READ_CONTACTS);
        MainActivity main = main();
        call(main, "getContacts", "{}");
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The picker returns a data row URI; the number in the reply is the one the stub provider
        // holds.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
        assertEquals("13800000000", reply().getString("code"));

        call(main, "getContacts", "{}");
        // A cancelled pick with no data yields the bridge's errorMsg text rather than a code.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("请输入有效电话号码", reply().getString("errorMsg"));

        shadowOf(app).denyPermissions(READ_CONTACTS);
        call(main, "getContacts", "{}");
        // With the permission denied no picker starts and the refusal is shown as a toast; no
        // reply is checked for this path.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals(app.getString(R.string.contacts_denied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void makeCallOpensTheDialerAndAnswersErrors() {
        shadowOf(app).grantPermissions(CALL_PHONE);
        MainActivity main = main();
        // The number is only dialled, not called: ACTION_DIAL with a tel: URI.
        call(main, "makeCall", "{\"phoneNumber\":\"10086\"}");
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        assertEquals("SUCCESS", reply().getString("value"));

        call(main, "makeCall", "{}");
        // A missing phoneNumber is reported before any permission check or intent.
        assertEquals("phoneNumber is null", reply().getString("error"));
        shadowOf(app).denyPermissions(CALL_PHONE);
        call(main, "makeCall", "{\"phoneNumber\":\"10086\"}");
        assertEquals("MAKE_CALL_NO_PERMISSION", reply().getString("error"));
        // Confirms neither the failed nor the refused call started anything after the earlier dial
        // was taken.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void takePhotoAnswersTheCapturedPhotoAsDataUri() throws Exception {
        shadowOf(app).grantPermissions(CAMERA);
        // A resolver for ACTION_IMAGE_CAPTURE is registered so the bridge finds a camera app to
        // start.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        // Robolectric keeps DCIM outside its external storage root; FileProvider caches roots across tests
        ShadowEnvironment.setExternalStorageDirectory(dcim.getParentFile().toPath());
        // Clearing FileProvider's static root cache through reflection makes it re-read its roots
        // against the new external storage directory.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        MainActivity main = main();
        enforceReceiverExportFlags();
        call(main, "takePhoto", "{\"quality\":0.5}");
        ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // the camera app writes the photo into the file it was given
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", dcim.listFiles()[0]);
        // RESULT_OK with no data: the bridge reads the photo from the file it gave the camera, not
        // from the result intent.
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null);
        String photo = reply().getString("value");
        // Longer than the 23-character prefix proves some base64 payload follows.
        assertTrue(photo, photo.startsWith("data:image/jpeg;base64,") && photo.length() > 40);

        shadowOf(app).denyPermissions(CAMERA);
        call(main, "takePhoto", "{}");
        assertEquals("TAKE_PHOTO_NO_PERMISSION", reply().getString("error"));
    }

    /** The contacts provider, holding the one picked phone entry. */
    public static class Contacts extends ContentProvider {
        /**
         * Ignores the URI, projection and selection, and answers every query with the same one-row
         * cursor of name and number.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone.DISPLAY_NAME, Phone.NUMBER});
            cursor.addRow(new Object[]{"Ann", "13800000000"});
            return cursor;
        }

        /**
         * Returning true marks the provider as loaded; the other operations do nothing and return
         * null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String selection, String[] args) { return 0; }
    }
}
