package cn.com.lorlatra.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a horizontal line under each row of a vertical list but the last. The line is the theme's
 * android:listDivider drawable, or a 1px light grey line when the theme has none.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private static final int FALLBACK_COLOR = Color.parseColor("#E5E5E5");

    private final Drawable divider;
    private final Paint paint;
    private final Rect bounds = new Rect();

    /**
     * @param orientation the list's orientation; only VERTICAL (1), which the one caller passes, is drawn
     */
    public DividerItemDecoration(Context context, int orientation) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        paint = new Paint();
        paint.setColor(FALLBACK_COLOR);
        paint.setStyle(Paint.Style.FILL);
    }

    private int dividerSize() {
        if (divider == null) {
            return 1;
        }
        int size = divider.getIntrinsicHeight();
        // A color drawable has no intrinsic size, so it is drawn 1px thick.
        return size > 0 ? size : 1;
    }

    private boolean isLast(View child, RecyclerView parent) {
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        int position = parent.getChildAdapterPosition(child);
        return adapter == null || position == RecyclerView.NO_POSITION
                || position == adapter.getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        if (isLast(view, parent)) {
            outRect.set(0, 0, 0, 0);
        } else {
            outRect.set(0, 0, 0, dividerSize());
        }
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int size = dividerSize();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (isLast(child, parent)) {
                continue;
            }
            parent.getDecoratedBoundsWithMargins(child, bounds);
            int bottom = bounds.bottom + Math.round(child.getTranslationY());
            bounds.set(parent.getPaddingLeft(), bottom - size,
                    parent.getWidth() - parent.getPaddingRight(), bottom);
            if (divider != null) {
                divider.setBounds(bounds);
                divider.draw(canvas);
            } else {
                canvas.drawRect(bounds, paint);
            }
        }
    }
}
