package cn.com.lorlatra.scan.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * Owns the back camera for the scanner: opens it onto the preview surface, hands single preview
 * frames to the decoder, and knows the framing rectangle, the part of the screen that is decoded.
 * One instance for the app, created by init.
 */
@SuppressWarnings("deprecation")
public final class CameraManager {

    /**
     * The framing square is this share of the screen width, the same as the height that
     * ViewfinderView gives it.
     */
    private static final float FRAME_WIDTH_RATIO = 0.693f;
    private static final long AUTO_FOCUS_INTERVAL_MS = 2000L;

    private static CameraManager cameraManager;

    private final Context context;
    private final Handler focusHandler = new Handler(Looper.getMainLooper());
    private Camera camera;
    private boolean previewing;
    private boolean autoFocusLoop;
    private int previewWidth;
    private int previewHeight;
    /**
     * Clockwise rotation from the camera frame to the screen, 0, 90, 180 or 270.
     */
    private int displayOrientation;
    /**
     * Shared with ViewfinderView, which moves its top and bottom when it draws.
     */
    private Rect framingRect;

    private final Runnable autoFocusTask = new Runnable() {
        @Override
        public void run() {
            if (camera != null && previewing && autoFocusLoop) {
                try {
                    camera.autoFocus((success, cam) ->
                            focusHandler.postDelayed(autoFocusTask, AUTO_FOCUS_INTERVAL_MS));
                } catch (RuntimeException e) {
                    focusHandler.postDelayed(autoFocusTask, AUTO_FOCUS_INTERVAL_MS);
                }
            }
        }
    };

    private CameraManager(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager(context.getApplicationContext());
        }
    }

    public static CameraManager getInstance() {
        return cameraManager;
    }

    /**
     * Opens the back camera (once), shows its preview on the holder's surface and starts it.
     */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            int cameraId = findBackCamera();
            if (cameraId < 0) {
                throw new IOException("No back-facing camera");
            }
            try {
                camera = Camera.open(cameraId);
            } catch (RuntimeException e) {
                throw new IOException("Camera " + cameraId + " cannot be opened", e);
            }
            configure(cameraId);
        }
        camera.setPreviewDisplay(holder);
        if (!previewing) {
            camera.startPreview();
            previewing = true;
            if (autoFocusLoop) {
                focusHandler.post(autoFocusTask);
            }
        }
    }

    public synchronized void closeDriver() {
        focusHandler.removeCallbacks(autoFocusTask);
        if (camera != null) {
            camera.setOneShotPreviewCallback(null);
            if (previewing) {
                camera.stopPreview();
                previewing = false;
            }
            camera.release();
            camera = null;
        }
    }

    /**
     * A centred square in screen coordinates, or null while the screen size is unknown. The same
     * object is returned on every call.
     */
    public synchronized Rect getFramingRect() {
        if (framingRect == null) {
            Point screen = getScreenSize();
            if (screen.x <= 0 || screen.y <= 0) {
                return null;
            }
            int side = (int) (screen.x * FRAME_WIDTH_RATIO);
            int left = (screen.x - side) / 2;
            int top = (screen.y - side) / 2;
            framingRect = new Rect(left, top, left + side, top + side);
        }
        return framingRect;
    }

    /**
     * The next preview frame is sent to the handler once, as message what with obj the frame bytes
     * (NV21) and arg1/arg2 the preview width and height. Nothing is sent while the camera is
     * closed.
     */
    public synchronized void requestPreviewFrame(final Handler handler, final int what) {
        if (camera == null || !previewing) {
            return;
        }
        final int width = previewWidth;
        final int height = previewHeight;
        camera.setOneShotPreviewCallback((data, cam) -> {
            if (handler != null) {
                handler.obtainMessage(what, width, height, data).sendToTarget();
            }
        });
    }

    /**
     * The luminance of the part of a preview frame under the framing rect, turned to the screen's
     * orientation. Returns null when the rect lies outside the frame.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect frame = getFramingRect();
        if (frame == null) {
            return null;
        }
        frame = new Rect(frame);
        int rotation = displayOrientation;
        boolean swap = rotation == 90 || rotation == 270;
        // Size of the frame as it appears on screen.
        int shownWidth = swap ? height : width;
        int shownHeight = swap ? width : height;
        Point screen = getScreenSize();
        int left = Math.max(0, frame.left * shownWidth / screen.x);
        int top = Math.max(0, frame.top * shownHeight / screen.y);
        int right = Math.min(shownWidth, frame.right * shownWidth / screen.x);
        int bottom = Math.min(shownHeight, frame.bottom * shownHeight / screen.y);
        int cropWidth = right - left;
        int cropHeight = bottom - top;
        if (cropWidth <= 0 || cropHeight <= 0) {
            return null;
        }
        // Copy the Y plane of the crop, reading each shown pixel from where the rotation puts it.
        byte[] crop = new byte[cropWidth * cropHeight];
        for (int y = 0; y < cropHeight; y++) {
            int shownY = top + y;
            for (int x = 0; x < cropWidth; x++) {
                int shownX = left + x;
                int srcX;
                int srcY;
                switch (rotation) {
                    case 90:
                        srcX = shownY;
                        srcY = height - 1 - shownX;
                        break;
                    case 180:
                        srcX = width - 1 - shownX;
                        srcY = height - 1 - shownY;
                        break;
                    case 270:
                        srcX = width - 1 - shownY;
                        srcY = shownX;
                        break;
                    default:
                        srcX = shownX;
                        srcY = shownY;
                        break;
                }
                crop[y * cropWidth + x] = data[srcY * width + srcX];
            }
        }
        return new PlanarYUVLuminanceSource(crop, cropWidth, cropHeight, 0, 0, cropWidth, cropHeight, false);
    }

    private static int findBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return -1;
    }

    private void configure(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees;
        switch (getDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }
        displayOrientation = (info.orientation - degrees + 360) % 360;
        camera.setDisplayOrientation(displayOrientation);

        Camera.Parameters parameters = camera.getParameters();
        // The preview size is the supported one closest to the screen, measured the camera's way.
        Point screen = getScreenSize();
        boolean swap = displayOrientation == 90 || displayOrientation == 270;
        int wantedWidth = swap ? screen.y : screen.x;
        int wantedHeight = swap ? screen.x : screen.y;
        Camera.Size best = parameters.getPreviewSize();
        int bestDiff = Integer.MAX_VALUE;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                int diff = Math.abs(size.width - wantedWidth) + Math.abs(size.height - wantedHeight);
                if (diff < bestDiff) {
                    bestDiff = diff;
                    best = size;
                }
            }
        }
        parameters.setPreviewSize(best.width, best.height);

        List<String> focusModes = parameters.getSupportedFocusModes();
        autoFocusLoop = false;
        if (focusModes != null) {
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                // Without continuous focus the camera is asked to focus again every 2 s.
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                autoFocusLoop = true;
            }
        }
        camera.setParameters(parameters);

        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        previewWidth = previewSize.width;
        previewHeight = previewSize.height;
    }

    private Display getDisplay() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay();
    }

    private Point getScreenSize() {
        Point screen = new Point();
        getDisplay().getSize(screen);
        return screen;
    }
}
