/*
 * Turns text into black-on-white Android bitmaps with zxing. Each public method checks its input,
 * sets encode hints, asks the matching zxing writer for a BitMatrix, and hands that matrix to
 * toBitmap, which copies it cell by cell into an ARGB_8888 bitmap.
 */
package cn.com.lorlatra.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

import timber.log.Timber;

/**
 * QR codes and CODE-128 bar codes as black-on-white bitmaps (zxing). Both return null when the
 * content cannot be encoded.
 */
public class QrCodeUtil {

    /**
     * @param logo not drawn; every caller passes null
     */
    public static Bitmap createQrCode(String content, int width, int height, Bitmap logo) {
        // Empty content or a non-positive size returns null before zxing is called, so callers see
        // the same null as for content that cannot be encoded.
        if (TextUtils.isEmpty(content) || width <= 0 || height <= 0) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // UTF-8 is set so that characters outside the writer's default charset can still be
        // encoded.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // The margin is the white quiet zone, counted in modules; 1 keeps a thin border around the
        // code.
        hints.put(EncodeHintType.MARGIN, 1);
        // Level M keeps a QR code readable with roughly 15% of it damaged, at the cost of a denser
        // code than level L.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        try {
            // The matrix can be larger than the requested size when the code needs more modules,
            // so toBitmap takes its size from the matrix and not from width and height.
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            return toBitmap(matrix);
        } catch (WriterException | IllegalArgumentException e) {
            Timber.d("createQrCode: %s", e);
            return null;
        }
    }

    /**
     * @param biggerScale the bitmap is for the enlarged view (shown at twice the size), so it is
     *                    drawn at twice the resolution to stay sharp
     */
    public static Bitmap createBarCode(Context context, String content, int width, int height, boolean biggerScale) {
        if (TextUtils.isEmpty(content) || width <= 0 || height <= 0) {
            return null;
        }
        // For example, width 300 and height 80 with biggerScale give a 600 by 160 matrix.
        int scale = biggerScale ? 2 : 1;
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // No white margin is added, so the bars reach the edges of the bitmap.
        hints.put(EncodeHintType.MARGIN, 0);
        try {
            BitMatrix matrix = new Code128Writer().encode(content, BarcodeFormat.CODE_128,
                    width * scale, height * scale, hints);
            return toBitmap(matrix);
        } catch (IllegalArgumentException e) {
            Timber.d("createBarCode: %s", e);
            return null;
        }
    }

    private static Bitmap toBitmap(BitMatrix matrix) {
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        // One int per cell in row-major order: the cell at (x, y) is at index y * w + x.
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Stride w matches the row-major layout of pixels, so each row of the array fills one row
        // of the bitmap.
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
