/*
 * Tests the native app update. The version row in the VersionDao table decides whether
 * VersionChecker shows an optional update dialog, a forced one, or none. Accepting downloads the
 * apk from a local ApiStandInServer and starts the installer with a FileProvider URI. setUp starts
 * the server, points lorlatra.server_url at it, empties the version table and starts MainActivity,
 * whose start runs its own check. check() replaces the row with chosen versions and reruns the
 * checker, so later steps do not hang on what main fetched.
 */
package cn.com.lorlatra.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.com.lorlatra.R;
import cn.com.lorlatra.dao.VersionDao;
import cn.com.lorlatra.db.dbmodel.VersionDbModel;
import cn.com.lorlatra.support.VersionChecker;
import cn.com.lorlatra.ui.activity.main.MainActivity;
import standin.server.ApiStandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    private ApiStandInServer server;
    private Application app;
    /**
     * Activity the checker runs against and shows its dialogs on.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = ApiStandInServer.start(0, new File("stubs/server-data"));
        System.setProperty("lorlatra.server_url", server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        VersionDao.getInstance().deleteAll(); // the xUtils database outlives a test
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("lorlatra.server_url");
    }

    @Test
    public void oneMainStartShowsOneUpdateDialogAndTheStoredVersionRowGivesForcedOptionalOrNone() throws Exception {
        // Main's start inits the device (version.json: cloud 0.2, minimum 0.1; installed 0.1): optional, one second later.
        assertNotNull(waitFor(() -> VersionDao.getInstance().findAll().isEmpty() ? null : true));
        // 40 rounds of 200 ms of looper time come to 8 s. The short real sleep lets background
        // threads move between rounds.
        for (int i = 0; i < 40; i++) { // 8 s of app time, past the work main delays 3 s
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Over all that time only one MaterialDialog was shown.
        assertEquals(1, shown.stream().filter(dialog -> dialog instanceof MaterialDialog).count());
        MaterialDialog optional = updateDialog();
        assertNotNull(optional);
        // Optional means the user can cancel it and see both buttons.
        assertTrue(shadowOf(optional).isCancelable());
        assertEquals("Lorlatra 0.2: new H5 bundle", optional.getContentView().getText().toString());
        assertButton(optional, DialogAction.POSITIVE, R.string.update_now);
        tap(optional, DialogAction.NEGATIVE, R.string.update_later);
        assertFalse(optional.isShowing());

        // Cloud 0.3 with minimum 0.2, while the installed version is 0.1 (see above), so 0.1 is
        // below the minimum and the update is forced.
        MaterialDialog forced = check("0.3", "0.2"); // installed below the minimum
        assertNotNull(forced);
        assertFalse(shadowOf(forced).isCancelable());
        assertButton(forced, DialogAction.POSITIVE, R.string.update_now);
        // A forced dialog is not cancelable and hides its "later" button.
        assertEquals(View.GONE, forced.getActionButton(DialogAction.NEGATIVE).getVisibility());

        // Dismissed so that updateDialog, which only returns a showing dialog, cannot find it
        // again.
        forced.dismiss();
        // Cloud 0.1 against installed 0.1: nothing to offer, so no dialog.
        assertNull(check("0.1", "0.1")); // installed is the newest
    }

    @Test
    public void acceptingDownloadsTheApkAndHandsItToTheInstaller() throws Exception {
        // With storage denied, accepting only shows the storage_neverask toast and starts nothing.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(check("0.3", "0.2"), DialogAction.POSITIVE, R.string.update_now);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.storage_neverask), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(check("0.3", "0.2"), DialogAction.POSITIVE, R.string.update_now);
        // The download runs on other threads, so the installer start is polled for.
        Intent install = waitFor(() -> shadowOf(app).getNextStartedActivity());
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a content URI from another app, so it needs the read grant.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri apk = install.getData();
        assertEquals("content", apk.getScheme());
        assertEquals("cn.com.lorlatra.apkInstall.fileProvider", apk.getAuthority());
        // The apk is written to temp.apk in external storage; the URI must be the FileProvider URI
        // for that file.
        File downloaded = new File(Environment.getExternalStorageDirectory(), "temp.apk");
        assertEquals(FileProvider.getUriForFile(app, apk.getAuthority(), downloaded), apk);
        // The file holds the same bytes the server serves.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server-data/apk/app.apk").toPath()), Files.readAllBytes(downloaded.toPath()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the progress dialog is gone
    }

    @Test
    public void aDownloadThatFailsIsToldAndInstallsNothing() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MaterialDialog forced = check("0.3", "0.2");
        // Stopped after the dialog is shown, so only the download itself meets the missing server.
        server.stop(); // the network is gone when the user accepts
        tap(forced, DialogAction.POSITIVE, R.string.update_now);
        String failed = app.getString(R.string.update_download_failed);
        // Polls until the download_failed toast is the latest toast.
        assertNotNull(waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()) ? true : null));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Stores the version row as init does and runs the check; returns the update dialog it shows, if any. */
    private MaterialDialog check(String cloudVersion, String minVersion) {
        // Id 1 together with deleteAll keeps the table at exactly this one row.
        VersionDbModel row = new VersionDbModel();
        row.setId(1);
        row.setAppAndroidVersion(cloudVersion);
        row.setAppAndroidMinVersion(minVersion);
        row.setAppAndroidUpdateInfo("Lorlatra " + cloudVersion);
        // The apk URL points at this test's server, under files/apk/app.apk.
        row.setAppAndroidUpdateurl(server.baseUrl() + "files/apk/app.apk");
        VersionDao.getInstance().deleteAll();
        VersionDao.getInstance().saveOrUpdate(row);
        new VersionChecker().checkVersion(main);
        // Idling lets the checker's dialog show before updateDialog looks.
        shadowOf(Looper.getMainLooper()).idle();
        return updateDialog();
    }

    /** The button is on screen with its word. */
    private void assertButton(MaterialDialog dialog, DialogAction which, int word) {
        // Checks the button is visible and shows the given string resource.
        assertEquals(View.VISIBLE, dialog.getActionButton(which).getVisibility());
        assertEquals(app.getString(word), dialog.getActionButton(which).getText().toString());
    }

    /** Taps the button as the user does: the one that shows that word. */
    private void tap(MaterialDialog dialog, DialogAction which, int word) {
        // Checks the word first, so the test taps the button a user would read.
        assertButton(dialog, which, word);
        dialog.getActionButton(which).performClick();
    }

    private static MaterialDialog updateDialog() {
        Dialog latest = ShadowDialog.getLatestDialog();
        // Only a showing MaterialDialog counts, so a dismissed one or a progress dialog gives
        // null.
        return latest instanceof MaterialDialog && latest.isShowing() ? (MaterialDialog) latest : null;
    }

    private static <T> T waitFor(Supplier<T> get) throws InterruptedException {
        // Polls every 50 ms for up to 10 s and idles the main looper before each get. It returns
        // null on timeout, so callers wrap it in assertNotNull.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = get.get();
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}
