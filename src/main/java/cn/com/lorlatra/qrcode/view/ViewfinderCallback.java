/*
 * Passes each possible result point reported during decoding to a ViewfinderView, which keeps it
 * for drawing.
 */
package cn.com.lorlatra.qrcode.view;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

/**
 * 将解码时发现的可能结果点转交给ViewfinderView
 * */

public final class ViewfinderCallback implements ResultPointCallback {

    private final ViewfinderView viewfinderView;

    public ViewfinderCallback(ViewfinderView viewfinderView) {
        this.viewfinderView = viewfinderView;
    }

    @Override
    public void foundPossibleResultPoint(ResultPoint point) {
        // Nothing is drawn here; the view only stores the point and shows it on its next redraw.
        viewfinderView.addPossibleResultPoint(point);
    }

}
