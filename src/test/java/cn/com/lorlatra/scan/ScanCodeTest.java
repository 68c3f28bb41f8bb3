/*
 * Tests the scanCode bridge method. A page call through NativeApp either opens
 * MipcaActivityCapture when the camera is granted, or answers an error when it is denied. The
 * scanner answers the call with the decoded code, and gives nothing on back or on an empty decode.
 * setUp registers one back-facing camera turned 90 degrees, builds MainActivity, and clears the
 * activities it started, so each test sees only its own intents. Answers reach the answers list
 * through the callback that call() passes to NativeApp.handler.
 */
package cn.com.lorlatra.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.alibaba.fastjson.JSON;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.com.lorlatra.R;
import cn.com.lorlatra.jsbridge.NativeApp;
import cn.com.lorlatra.scan.camera.CameraManager;
import cn.com.lorlatra.ui.activity.MipcaActivityCapture;
import cn.com.lorlatra.ui.activity.main.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ScanCodeTest {

    private MainActivity page;
    /**
     * Every answer string handed to the bridge callback, in order. It is compared as a whole list,
     * so extra answers fail the tests.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Camera 0 is the only camera the scanner can open in these tests.
        ShadowCamera.addCameraInfo(0, back);
        page = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Drops what MainActivity started during setup, so openScanner reads the scanner intent
        // first.
        shadowOf(page).clearNextStartedActivities();
    }

    @Test
    public void aPreviewFrameHoldingAQrCodeAnswersThePageAndClosesTheScanner() throws Exception {
        MipcaActivityCapture scanner = openScanner();
        SurfaceHolder holder = ((SurfaceView) scanner.findViewById(R.id.preview_view)).getHolder();
        // Robolectric makes no real surface, so surfaceCreated is called by hand on each
        // registered callback. The list is copied because a callback may change it.
        for (SurfaceHolder.Callback callback : new ArrayList<>(((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // The camera the CameraManager singleton opened is read from its private field.
        Camera camera = ReflectionHelpers.getField(CameraManager.getInstance(), "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        // The preview size fixes the frame size the decoder expects.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The viewfinder draws its frame over the preview (and moves the shared framing rect).
        scanner.getViewfinderView().draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));

        // Delivers the frame as if the camera had produced it.
        shadowOf(camera).invokePreviewCallback(qrFrame("LORLATRA-42", size.width, size.height));
        // Polls for up to about 10 s, 100 rounds of 100 ms, and idles the main looper each round
        // so queued work can run.
        for (int i = 0; i < 100 && answers.isEmpty(); i++) {
            Thread.sleep(100);
            idle();
        }
        // The page gets one answer, a JSON object whose code is the decoded text.
        assertEquals("[{\"code\":\"LORLATRA-42\"}]", answers.toString());
        assertTrue(scanner.isFinishing());
        // A decode buzzes the vibrator for 200 ms.
        assertEquals(200L, shadowOf(scanner.getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void deniedCameraAnswersAnErrorAndALaterScanAnswersOnlyItsOwnCall() {
        shadowOf(page.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // With the camera denied, the call shows the camera_denied toast, starts nothing and
        // answers an error object.
        call("{}");
        assertEquals(page.getString(R.string.camera_denied), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getNextStartedActivity());
        assertEquals("[{\"error\":\"扫描失败\"}]", answers.toString());

        answers.clear();
        // handleDecode is called directly, skipping the camera. The list must hold one answer, so
        // the denied call is not answered a second time.
        openScanner().handleDecode(new Result("LORLATRA-7", null, null, BarcodeFormat.QR_CODE), null);
        idle();
        assertEquals("[{\"code\":\"LORLATRA-7\"}]", answers.toString());
    }

    @Test
    public void backAndEmptyDecodeGiveThePageNoResult() {
        MipcaActivityCapture scanner = openScanner();
        // Back closes the scanner; the assert at the end shows it answered nothing.
        scanner.findViewById(R.id.button_back).performClick();
        idle();
        assertTrue(scanner.isFinishing());

        scanner = openScanner();
        // An empty decoded text counts as a failure: a toast, the scanner closes, and no answer is
        // given.
        scanner.handleDecode(new Result("", null, null, BarcodeFormat.QR_CODE), null);
        idle();
        assertEquals("Scan failed!", ShadowToast.getTextOfLatestToast());
        assertTrue(scanner.isFinishing());
        assertTrue(answers.isEmpty());
    }

    private MipcaActivityCapture openScanner() {
        // Grants the camera first, so the call opens the scanner instead of answering an error.
        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        call("{\"color\":\"#ff3300\"}");
        Intent open = shadowOf(page).getNextStartedActivity();
        assertEquals(MipcaActivityCapture.class.getName(), open.getComponent().getClassName());
        // The color param is passed on to the scanner as the "color" extra.
        assertEquals("#ff3300", open.getStringExtra("color"));
        // The scanner is built from the very intent the bridge started.
        return Robolectric.buildActivity(MipcaActivityCapture.class, open).setup().get();
    }

    /** An NV21 frame: the Y plane is white with the QR code in its middle, two pixels a module. */
    private static byte[] qrFrame(String text, int width, int height) throws Exception {
        // Size 0 by 0 makes zxing draw at its natural size, one matrix cell per module, quiet zone
        // included.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
        // NV21 is a full-size Y plane followed by a half-size interleaved VU plane. For example,
        // 640 by 480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 0xFF);
        // Chroma 0x80 is neutral, so the frame carries no color, only the white luma.
        Arrays.fill(frame, width * height, frame.length, (byte) 0x80);
        // The code is drawn at twice its size, so starting half its doubled width left of center
        // centers it. Width 640 and a 29-cell matrix give x0 = 320 - 29 = 291.
        int x0 = width / 2 - code.getWidth();
        int y0 = height / 2 - code.getHeight();
        for (int y = 0; y < code.getHeight() * 2; y++) {
            for (int x = 0; x < code.getWidth() * 2; x++) {
                // x/2 and y/2 map each 2 by 2 pixel block to one matrix cell. Dark cells set luma
                // 0.
                if (code.get(x / 2, y / 2)) {
                    frame[(y0 + y) * width + x0 + x] = 0;
                }
            }
        }
        return frame;
    }

    private void call(String params) {
        // Wraps params into the bridge's request JSON. Every answer lands in answers.
        new NativeApp(page).handler("{\"method\":\"scanCode\",\"params\":" + params + "}", answers::add);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
