/*
 * Draws a pill-shaped download button made of three layers: a stroked rounded outline, a filled
 * bar whose width follows progress out of 100, and a centred status text. initAttrs reads colours,
 * texts, text size and line width from XML attributes, and then init builds the three paints from
 * those values. Callers drive the view through setProcessStatus and setProgress, which store the
 * value and invalidate. On every pass, onDraw recomputes the geometry from the measured size and
 * padding, clips to the outline, and then paints the bar and the text.
 */
package cn.com.lorlatra.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cn.com.lorlatra.R;

import com.blankj.utilcode.util.ScreenUtils;

public class ProgressButton extends View {
    /**
     * These are status codes for setProcessStatus, and no code uses 4. Only checking,
     * downloadFinished, noUpdate and unzipped change what onDraw shows, so downloading and
     * unzippedFailed draw the bar with no text.
     */
    public static int checking = 0, downloading = 1, downloadFinished = 2, noUpdate = 3, unzipped = 5, unzippedFailed = 6;
    private int radius = 80;

    private int progressColor = Color.BLUE;//进度条颜色
    private int pathColor = Color.WHITE;//线条颜色
    private int textColor = Color.WHITE;//字体颜色

    private int pathWidth = 2;
    private Paint progressPaint;
    private RectF progressRectf;
    private float progress = 0;
    private Paint strokePaint;
    private Paint textPaint;
    private RectF rectF;
    private String processText;
    private String completeText;
    private int status;
    private Path clipPath;

    /**
     * The status is not validated. Any int is accepted, and an unknown value simply draws no text.
     */
    public void setProcessStatus(int status) {
        this.status = status;
        invalidate();
    }

    /**
     * The value is stored in a float field, so the later progress / 100 is a fractional division
     * rather than an integer one. There is no clamping; the clip in onDraw keeps any bar overrun
     * inside the outline.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public ProgressButton(Context context) {
        super(context);
        init();
    }

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs);
        init();
    }

    public ProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(attrs);
        init();
    }

    private void drawProgressBar(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        // For example, with width 600, no right padding, pathWidth 6 and progress 50, right = 600
        // * 0.5 - 6 = 294.
        progressRectf.right = (getMeasuredWidth() - getPaddingRight()) * (progress / 100) - pathWidth;
        progressRectf.left = getPaddingLeft() + pathWidth;
        progressRectf.top = getPaddingTop() + pathWidth;
        // The bottom inset of twice pathWidth matches the outline rect in onDraw, so the bar and
        // the border share the same bottom edge.
        progressRectf.bottom = getMeasuredHeight() - getPaddingBottom() - (pathWidth * 2);
        canvas.drawRoundRect(progressRectf, radius, radius, progressPaint);
    }

    /**
     * Both EXACTLY and AT_MOST take the parent's size. The default is used only under UNSPECIFIED.
     */
    private int getMySize(int defaultSize, int measureSpec) {
        int mySize = defaultSize;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        if (mode == MeasureSpec.EXACTLY) {
            mySize = size;
        } else if (mode == MeasureSpec.AT_MOST) {
            mySize = size;
        }
        return mySize;
    }

    private void init() {
        // The compound assignment to an int truncates. With density 2.75, the default 2 becomes 5.
        // It also scales any pathWidth attribute value, because initAttrs runs first.
        pathWidth *= ScreenUtils.getScreenDensity();
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(pathWidth);
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(pathColor);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.FILL);

        progressRectf = new RectF();
        rectF = new RectF();
        // A fresh view starts in checking, so with progress 0 it shows the checking text.
        status = checking;

    }

    /**
     * Must run before init, which reads textSize and the colours into the paints.
     */
    private void initAttrs(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ProgressButton);
        progressColor = typedArray.getColor(R.styleable.ProgressButton_progressColor, progressColor);
        pathColor = typedArray.getColor(R.styleable.ProgressButton_pathColor, pathColor);
        max = typedArray.getInteger(R.styleable.ProgressButton_max, max);
        textColor = typedArray.getColor(R.styleable.ProgressButton_textColor, textColor);
        // getString returns null when the attribute is absent, and onDraw turns a null text into
        // an empty one.
        completeText = typedArray.getString(R.styleable.ProgressButton_completeText);
        processText = typedArray.getString(R.styleable.ProgressButton_processText);
        textSize = typedArray.getDimension(R.styleable.ProgressButton_textSize, textSize);
        pathWidth = typedArray.getInteger(R.styleable.ProgressButton_pathWidth, pathWidth);
        typedArray.recycle();
    }

    private int max = 100;

    /**
     * This is the pixel size used when no textSize attribute is given. getDimension also returns
     * pixels.
     */
    private float textSize = 40;


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        rectF.bottom = getMeasuredHeight() - getPaddingBottom() - pathWidth * 2;
        rectF.top = getPaddingTop() + pathWidth;
        rectF.left = getPaddingLeft() + pathWidth;
        rectF.right = getMeasuredWidth() - getPaddingRight() - pathWidth;
        // A corner radius of half the inner height makes the ends fully round.
        radius = (getMeasuredHeight() - getPaddingTop() - getPaddingBottom()) / 2;

        // The outline is drawn before clipping, so the stroke itself is not cut off.
        canvas.drawRoundRect(rectF, radius, radius, strokePaint);

        // The path is built from the rect of the first draw and reused on later draws.
        if (clipPath == null) {
            clipPath = new Path();
            clipPath.addRoundRect(rectF, radius, radius, Path.Direction.CW);
        }

        canvas.clipPath(clipPath);
        // These statuses overwrite the progress field and recolour the bar paint, and both changes
        // remain after the status changes.
        if (status == downloadFinished || status == noUpdate) {
            progress = 100;
            progressPaint.setColor(getResources().getColor(android.R.color.white));
        }
        drawProgressBar(canvas);

        // Statuses without a case here draw an empty string, and so does checking once progress is
        // above 0, and a finished status without a completeText attribute.
        String text = "";
        if (status == checking && progress == 0) {
            text = "正在检查更新";
        }
        if (status == downloadFinished) {
            text = "加载中请稍候";
        }
        if (status == unzipped) {
            text = completeText;
        }

        if (status == noUpdate) {
            text = completeText;
        }

        if (text == null) {
            text = "";
        }
        float textWidth = textPaint.measureText(text);

        float textOffsetY = 0;
        float textOffsetX = 0;
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // ascent is negative, so this centres the glyphs vertically. For example, with height 120,
        // ascent -30 and descent 8: 60 - (-22) / 2 = 71.
        textOffsetY = getHeight() / 2 - (metrics.ascent + metrics.descent) / 2;
        // Text wider than the view is not centred and starts at x 0.
        if (getMeasuredWidth() > textWidth) {
            textOffsetX = (getMeasuredWidth() - textWidth) / 2;
        }
        canvas.drawText(text, textOffsetX, textOffsetY, textPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Both axes default to 100 pixels when the parent gives no limit.
        setMeasuredDimension(getMySize(100, widthMeasureSpec), getMySize(100, heightMeasureSpec));
    }
}
