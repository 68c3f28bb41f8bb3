/*
 * Draws the scan overlay over a camera preview: a dimmed mask around the framing rectangle from
 * CameraManager, a prompt string, and then either a supplied result bitmap or an animated scan
 * display. onDraw recomputes the frame's top and bottom from the screen size on every pass,
 * writing them into the Rect that getFramingRect returned. While no result bitmap is set, each
 * pass schedules another redraw of the frame area 10 ms later, and this loop drives the scan-line
 * animation. Points added through addPossibleResultPoint accumulate in a set and are drawn as
 * circles over the frame.
 */
package cn.com.lorlatra.qrcode.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import cn.com.lorlatra.R;
import cn.com.lorlatra.scan.camera.CameraManager;

import com.google.zxing.ResultPoint;

import java.util.Collection;
import java.util.HashSet;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder rectangle and partial
 * transparency outside it, as well as the laser scanner animation and result points.
 */
public final class ViewfinderView extends View {

    private static final String TAG = "log";
    /**
     * Static, so it is shared by all instances; it is set in the constructor and turns dp values
     * into pixels.
     */
    private static float density;

    //修饰器四个角的长度
    private int cornerLength;

    /**
     * The width of the four corner edges in pixels.
     */
    private static final int CORNER_WIDTH = 10;


    /**
     * Multiplied by density at draw time, so with a density of 3 the text is 48 px.
     */
    private static final int TEXT_SIZE_DP = 16;
    private static final int FRAME_MARGIN = 5;  //扫描线的左右内边距
    private static final float RESULT_POINT_RADIUS = 6.0f;  //结果点的半径
    private static final int MAX_ALPHA = 255;
    private static final int SCAN_LINE_STEP = 5;   //扫描线移动的速度

    /**
     * Both scan-line values are set on the first draw, from the frame's computed top and bottom.
     */
    private int scanLineBottom;  //扫描线的底线
    private int scanLineY;  //移动的扫描线
    /**
     * 扫描线位置是否已初始化
     */
    boolean initialized;
    /**
     * Resolved once from colour resources; resultColor replaces maskColor for the mask while a
     * result bitmap is set.
     */
    private final int maskColor;
    private final int resultColor;
    private final int possibleResultColor;

    private Paint paint;
    private Bitmap resultBitmap;  //扫描结果图
    private Collection<ResultPoint> possiblePoints;  //保存目前捕获到的点


    /**
     * When possiblePoints is non-empty, this refers to that same collection, so the same points
     * are drawn twice per frame.
     */
    private Collection<ResultPoint> currentPoints; //保存本次绘制的点

    private int frameColor;  //边框的颜色
    private Context context;
    /**
     * Reused on every draw and filled by Display.getSize.
     */
    private Point screenSize;   //屏幕的大小
    private android.graphics.Rect textRect;


    // This constructor is used when the class is built from an XML resource.
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        /**
         * Initialize these once for performance rather than calling them every time in onDraw().
         */
        density = context.getResources().getDisplayMetrics().density;

        // For example, a density of 3 gives 60 px corner arms.
        cornerLength = (int) (20 * density);

        paint = new Paint();

        Resources resources = getResources();

        maskColor = resources.getColor(R.color.viewfinder_mask);
        resultColor = resources.getColor(R.color.result_view);
        possibleResultColor = resources.getColor(R.color.possible_result_points);
        // A HashSet keeps points that are equal by equals only once; 5 is only the initial
        // capacity.
        possiblePoints = new HashSet<ResultPoint>(5);

        this.context = context;
        frameColor = context.getResources().getColor(R.color.app_color);
        textRect = new Rect();
        screenSize = new Point();
    }

    /**
     * Setting the bitmap to null and invalidating restarts the animation loop, because onDraw
     * schedules redraws only when no bitmap is set.
     */
    public void clearResultBitmap() {
        this.resultBitmap = null;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // 获取屏幕的宽和高
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getSize(screenSize);
        //设置
        int screenHeight = screenSize.y;  //屏幕的高
        // The frame height is 0.693 of the screen width, so a 1080 px wide screen gives 748 px.
        int frameHeight = (int) (screenSize.x * 0.693); //扫描框的高度

        //扫描框
        Rect frame = CameraManager.getInstance().getFramingRect();
        // If there is no framing rect, nothing is drawn and no further redraw is scheduled, so the
        // animation stops until something else invalidates the view.
        if (frame == null) {
            return;
        }
        //设置文字区域的大小
        textRect.left = 0;
        //dp转像素
        textRect.top = (int) (screenHeight - 40 * density - screenSize.y * 0.315);
        textRect.right = screenSize.x;
        textRect.bottom = (int) (screenHeight - screenSize.y * 0.315 + 20 * density); // 底部多出20dp

        //设置颜色
        paint.setColor(Color.TRANSPARENT);  // 透明
        //在当前的canvas上画rect
        canvas.drawRect(textRect, paint);

        //获取字体度量
        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        //注意：FontMetricsInt.top/bottom/leading是基于BasleLine的坐标
        //y是字符串在y轴上baseline的坐标
        int y = (textRect.bottom + textRect.top - fontMetrics.bottom - fontMetrics.top) / 2; //计算文字在矩形中垂直居中的baseline
        paint.setColor(Color.WHITE);
        paint.setTextSize(TEXT_SIZE_DP * density);
        paint.setAlpha(0XCC);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(getResources().getString(R.string.scan_text), textRect.centerX(), y, paint); //文字在矩形的中心

        // With the same 1920 px height and a density of 3, this is 1920 - 60 - 48 - 604.8, which
        // casts to 1207, so the frame top becomes 1207 - 748 = 459.
        int frameBottom = (int) (screenHeight - 20 * density - 16 * density - screenSize.y * 0.315); // 扫描区底部的y坐标
        // Only top and bottom are overwritten; left and right stay as CameraManager set them.
        frame.bottom = frameBottom; //直接设置扫描区的底部
        frame.top = frameBottom - frameHeight;  // 设置扫描区的高度(宽度固有)

        // The scan line starts at the frame top once; after that it only moves within the frame by
        // stepping and wrapping.
        if (initialized == false) {
            initialized = true;
            scanLineY = frameBottom - frameHeight;
            scanLineBottom = frameBottom;

        }
        int width = getWidth();
        int height = getHeight();

        // Draw the exterior (i.e. outside the framing rect) darkened
        paint.setColor(resultBitmap != null ? resultColor : maskColor);
        //绘制遮罩层
        //四个参数分别是 左上右下
        canvas.drawRect(0, 0, width, frame.top, paint);
        // The mask is drawn as four bands: above, left, right and below. The +1 offsets leave the
        // frame's right column and bottom row undimmed.
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        if (resultBitmap != null) {
            //有结果图时，直接绘制该图片
            // Draw the opaque result bitmap over the scanning rectangle
            paint.setAlpha(MAX_ALPHA);
            // Drawn unscaled at the frame's top-left at full alpha, and no redraw is scheduled, so
            // the animation pauses.
            canvas.drawBitmap(resultBitmap, frame.left, frame.top, paint);
        } else {
            //绘制四角的矩形框
            paint.setColor(frameColor);
            // 左上角
            canvas.drawRect(frame.left, frame.top, frame.left + cornerLength, frame.top + CORNER_WIDTH, paint);
            canvas.drawRect(frame.left, frame.top, frame.left + CORNER_WIDTH, frame.top + cornerLength, paint);
            // 右上角
            canvas.drawRect(frame.right - cornerLength, frame.top, frame.right, frame.top + CORNER_WIDTH, paint);
            canvas.drawRect(frame.right - CORNER_WIDTH, frame.top, frame.right, frame.top + cornerLength, paint);
            // 左下角
            canvas.drawRect(frame.left, frame.bottom - CORNER_WIDTH, frame.left + cornerLength, frame.bottom, paint);
            canvas.drawRect(frame.left, frame.bottom - cornerLength, frame.left + CORNER_WIDTH, frame.bottom, paint);
            // 右下角
            canvas.drawRect(frame.right - cornerLength, frame.bottom - CORNER_WIDTH, frame.right, frame.bottom, paint);
            canvas.drawRect(frame.right - CORNER_WIDTH, frame.bottom - cornerLength, frame.right, frame.bottom, paint);


            //绘制中间的扫描线
            scanLineY += SCAN_LINE_STEP;  // 每帧下移扫描线
            // The line moves 5 px per frame and wraps to the top on reaching the bottom, so a 748
            // px frame takes about 150 frames per sweep.
            if (scanLineY >= frame.bottom) {
                scanLineY = frame.top;
            }
            // A 6 px tall bar, inset FRAME_MARGIN from each side; the paint colour is still
            // frameColor from the corners.
            canvas.drawRect(frame.left + FRAME_MARGIN, scanLineY - 3.0f,
                    frame.right - FRAME_MARGIN, scanLineY + 3.0f, paint);

            if (possiblePoints.isEmpty()) {
                currentPoints = null;
            } else {

                //画结果圆圈圈
                currentPoints = possiblePoints;

                paint.setAlpha(MAX_ALPHA);
                paint.setColor(possibleResultColor);
                for (ResultPoint point : possiblePoints) {
                    // Point coordinates are offsets from the frame's top-left corner.
                    canvas.drawCircle(frame.left + point.getX(), frame.top + point.getY(), RESULT_POINT_RADIUS, paint);  //结果大圆圈圈
                }
            }
            // A smaller circle at half alpha is drawn over each large opaque circle at the same
            // point.
            if (currentPoints != null) {
                //再以半透明画一遍小圈圈
                paint.setAlpha(MAX_ALPHA / 2);
                paint.setColor(possibleResultColor);
                for (ResultPoint point : currentPoints) {
                    canvas.drawCircle(frame.left + point.getX(), frame.top + point.getY(),
                            RESULT_POINT_RADIUS / 2.0f, paint);  //结果小圆圈圈
                }
            }

            // Request another update at the animation interval, but only
            // repaint the laser line,
            // not the entire viewfinder mask.
            //移动扫描线，结果圆圈圈
            postInvalidateDelayed(10L,
                    frame.left, frame.top,
                    frame.right, frame.bottom);
        }
    }

    public void setFrameColor(String color) {
        // Color.parseColor throws IllegalArgumentException on an unrecognised string; the new
        // colour shows on the next redraw.
        frameColor = Color.parseColor(color);
    }

    public void setResultBitmap(Bitmap barcode) {
        this.resultBitmap = barcode;
        // The bitmap must fit the frame itself, because it is not scaled when drawn.
        invalidate(); //使之重新绘制canvas
    }

    /**
     * This does not invalidate; while the animation runs, the point appears within the next 10 ms
     * redraw.
     */
    public void addPossibleResultPoint(ResultPoint point) {
        //将捕获到的点存入列表
        possiblePoints.add(point);
    }
}
