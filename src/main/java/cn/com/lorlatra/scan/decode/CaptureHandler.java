package cn.com.lorlatra.scan.decode;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import cn.com.lorlatra.qrcode.view.ViewfinderCallback;
import cn.com.lorlatra.scan.camera.CameraManager;
import cn.com.lorlatra.ui.activity.MipcaActivityCapture;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Vector;

/**
 * Runs the scan loop of MipcaActivityCapture on the main thread. One preview frame at a time is
 * sent to a decode thread; a frame that decodes ends the loop with activity.handleDecode, one that
 * does not asks the camera for the next frame.
 */
public final class CaptureHandler extends Handler {

    private static final int MSG_DECODE = 1;
    private static final int MSG_DECODE_SUCCEEDED = 2;
    private static final int MSG_DECODE_FAILED = 3;
    private static final String KEY_BARCODE_BITMAP = "barcode_bitmap";

    private final MipcaActivityCapture activity;
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;
    private boolean running;

    /**
     * @param decodeFormats formats to look for; null or empty means QR codes and the common 1D codes
     * @param characterSet  character set of the encoded text, or null to let zxing guess
     */
    public CaptureHandler(MipcaActivityCapture activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        super(Looper.getMainLooper());
        this.activity = activity;

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        Collection<BarcodeFormat> formats = decodeFormats;
        if (formats == null || formats.isEmpty()) {
            formats = EnumSet.of(BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
                    BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.CODE_39,
                    BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        // Candidate points come from the decode thread and are handed to the viewfinder on the main
        // thread, where it draws them.
        final ResultPointCallback viewfinderCallback = new ViewfinderCallback(activity.getViewfinderView());
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK,
                (ResultPointCallback) point -> post(() -> viewfinderCallback.foundPossibleResultPoint(point)));
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);

        decodeThread = new HandlerThread("CaptureDecode");
        decodeThread.start();
        decodeHandler = new DecodeHandler(decodeThread.getLooper(), reader, this);

        running = true;
        activity.resetViewfinder();
        requestFrame();
    }

    private void requestFrame() {
        CameraManager.getInstance().requestPreviewFrame(decodeHandler, MSG_DECODE);
    }

    @Override
    public void handleMessage(Message message) {
        if (!running) {
            return;
        }
        switch (message.what) {
            case MSG_DECODE_SUCCEEDED:
                running = false;
                Bitmap barcode = message.getData().getParcelable(KEY_BARCODE_BITMAP);
                activity.handleDecode((Result) message.obj, barcode);
                break;
            case MSG_DECODE_FAILED:
                requestFrame();
                break;
            default:
                break;
        }
    }

    /**
     * Stops the loop and the decode thread. Results still on their way are dropped.
     */
    public void quit() {
        running = false;
        decodeThread.quit();
        try {
            // A decode in progress is given half a second to finish.
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        removeCallbacksAndMessages(null);
    }

    /**
     * Lives on the decode thread.
     */
    private static final class DecodeHandler extends Handler {
        private final MultiFormatReader reader;
        private final Handler resultHandler;

        DecodeHandler(Looper looper, MultiFormatReader reader, Handler resultHandler) {
            super(looper);
            this.reader = reader;
            this.resultHandler = resultHandler;
        }

        @Override
        public void handleMessage(Message message) {
            if (message.what != MSG_DECODE) {
                return;
            }
            byte[] data = (byte[]) message.obj;
            PlanarYUVLuminanceSource source =
                    CameraManager.getInstance().buildLuminanceSource(data, message.arg1, message.arg2);
            Result result = null;
            if (source != null) {
                try {
                    result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
                } catch (ReaderException e) {
                    // Nothing readable in this frame.
                } finally {
                    reader.reset();
                }
            }
            if (result != null) {
                Message success = Message.obtain(resultHandler, MSG_DECODE_SUCCEEDED, result);
                Bundle bundle = new Bundle();
                bundle.putParcelable(KEY_BARCODE_BITMAP, toBitmap(source));
                success.setData(bundle);
                success.sendToTarget();
            } else {
                Message.obtain(resultHandler, MSG_DECODE_FAILED).sendToTarget();
            }
        }

        private static Bitmap toBitmap(PlanarYUVLuminanceSource source) {
            int[] pixels = source.renderThumbnail();
            int width = source.getThumbnailWidth();
            int height = source.getThumbnailHeight();
            return Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.ARGB_8888);
        }
    }
}
