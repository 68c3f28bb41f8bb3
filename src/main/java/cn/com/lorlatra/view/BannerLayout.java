/*
 * Runs a self-paging carousel: a ViewPager fills the frame and a row of dots sits over its bottom
 * edge. setViews and setViewUrls both pass a page list to showPages, which resets the click
 * listeners, the adapter, the dots and the timer together. The pages list is the shared state that
 * autoPlay, the dots and the timer checks all read. Paging works by posting autoPlay on this
 * view's handler: attaching, lifting a finger and showPages restart it, while detaching and
 * touching down remove it. Page changes, whether from the timer or a swipe, reach the dots and the
 * listener through one page-change listener.
 */
package cn.com.lorlatra.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Paging banner. It shows one view per page with a row of dots at the bottom, and moves to the
 * next page every few seconds while it has more than one page and is attached. A touch pauses the
 * paging until the finger lifts. Set the image loader before setViewUrls.
 */
public class BannerLayout extends FrameLayout {

    /**
     * Supplied by the caller to fill each image page. setViewUrls calls it once per URL while the
     * pages are built, so a loader set later does not reach pages that already exist.
     */
    public interface ImageLoader {
        void displayImage(Context context, String path, ImageView imageView);
    }

    public interface OnBannerItemStatusChangeListener {
        /**
         * Called each time another page becomes the current one.
         */
        void onItemChanged(int position);

        /**
         * tag is the image URL of a page made by setViewUrls, or the String tag of a page view
         * given to setViews (null without one).
         */
        void onItemClick(String tag, int position);
    }

    /**
     * This is the time between page moves, and also the wait after showPages, attaching or a
     * finger lift before the first move.
     */
    private static final long AUTO_PLAY_INTERVAL_MS = 4000L;

    private final ViewPager viewPager;
    private final LinearLayout indicatorLayout;
    /**
     * Holds the current pages in display order. Its size decides whether dots are drawn and
     * whether autoPlay keeps rescheduling itself.
     */
    private final List<View> pages = new ArrayList<>();
    private ImageLoader imageLoader;
    private OnBannerItemStatusChangeListener onBannerItemStatusChangeListener;

    /**
     * Reposts itself after each move, so a single post keeps the cycle going. With one page or
     * none it simply stops by not reposting.
     */
    private final Runnable autoPlay = new Runnable() {
        @Override
        public void run() {
            int count = pages.size();
            if (count > 1) {
                // From the last page it jumps back to the first without scrolling through all.
                int next = (viewPager.getCurrentItem() + 1) % count;
                // With 3 pages on page 2, next = (2 + 1) % 3 = 0 and smoothScroll is false. On
                // page 0, next is 1 and the move animates.
                viewPager.setCurrentItem(next, next != 0);
                postDelayed(this, AUTO_PLAY_INTERVAL_MS);
            }
        }
    };

    public BannerLayout(Context context) {
        this(context, null);
    }

    public BannerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Builds the children in code, so both shorter constructors and XML inflation end up here. The
     * pager is added first, so the dot row is drawn above it.
     */
    public BannerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        indicatorLayout = new LinearLayout(context);
        indicatorLayout.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams indicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        indicatorParams.bottomMargin = dp(8);
        addView(indicatorLayout, indicatorParams);

        // A selected page, from a swipe or from autoPlay, updates the dots before the listener
        // hears of it.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectIndicator(position);
                if (onBannerItemStatusChangeListener != null) {
                    onBannerItemStatusChangeListener.onItemChanged(position);
                }
            }
        });
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setOnBannerItemStatusChangeListener(OnBannerItemStatusChangeListener listener) {
        this.onBannerItemStatusChangeListener = listener;
    }

    /**
     * One image page per URL, in list order.
     */
    public void setViewUrls(List<String> urls) {
        // The URL list supplies both the pages and their tags, so a click reports the URL of the
        // page tapped. An empty list gives no pages, no dots and no paging.
        List<View> views = new ArrayList<>();
        List<String> tags = new ArrayList<>();
        for (String url : urls) {
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (imageLoader != null) {
                imageLoader.displayImage(getContext(), url, imageView);
            }
            views.add(imageView);
            tags.add(url);
        }
        showPages(views, tags);
    }

    /**
     * Each view's tag is read once, here, so changing a tag afterwards does not change what
     * onItemClick reports.
     */
    public void setViews(List<View> views) {
        List<String> tags = new ArrayList<>();
        for (View view : views) {
            Object tag = view.getTag();
            tags.add(tag instanceof String ? (String) tag : null);
        }
        showPages(views, tags);
    }

    /**
     * The timer is cleared before the list changes and restarted at the end, so the first move on
     * the new pages comes a full interval after they are shown.
     */
    private void showPages(List<View> views, final List<String> tags) {
        removeCallbacks(autoPlay);
        pages.clear();
        pages.addAll(views);
        for (int i = 0; i < pages.size(); i++) {
            final int position = i;
            // Replaces any click listener the page view already had. The position is fixed at
            // build time and matches the pager index, because the adapter keeps the same order.
            pages.get(i).setOnClickListener(v -> {
                if (onBannerItemStatusChangeListener != null) {
                    onBannerItemStatusChangeListener.onItemClick(tags.get(position), position);
                }
            });
        }
        // A new adapter drops the old pages and starts again at page 0.
        viewPager.setAdapter(new BannerAdapter(new ArrayList<>(pages)));

        indicatorLayout.removeAllViews();
        // A single page gets no dots at all, which matches startAutoPlay, since paging also needs
        // more than one page.
        if (pages.size() > 1) {
            for (int i = 0; i < pages.size(); i++) {
                View dot = new View(getContext());
                // Each dot is 6 dp square with 3 dp on each side, so neighbouring dots sit 6 dp
                // apart. At density 2.0 that means 12 px dots spaced 12 px apart.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(6), dp(6));
                params.leftMargin = dp(3);
                params.rightMargin = dp(3);
                indicatorLayout.addView(dot, params);
            }
            selectIndicator(0);
        }
        startAutoPlay();
    }

    /**
     * Repaints every dot with a new oval drawable: the selected one is opaque white and the rest
     * share the second colour. With no dots the loop does nothing, so a one-page banner is
     * unaffected.
     */
    private void selectIndicator(int position) {
        for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == position ? Color.WHITE : 0x80FFFFFF);
            indicatorLayout.getChildAt(i).setBackground(dot);
        }
    }

    /**
     * Clears any pending move before posting, so repeated calls from attach, finger up or new
     * pages leave at most one autoPlay queued. A detached view posts nothing, and
     * onAttachedToWindow calls this again later.
     */
    private void startAutoPlay() {
        removeCallbacks(autoPlay);
        if (pages.size() > 1 && isAttachedToWindow()) {
            postDelayed(autoPlay, AUTO_PLAY_INTERVAL_MS);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Sees every touch before the children do, so the pause holds whether the pager scrolls or
        // a page takes a click. The event is always passed on unchanged.
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            removeCallbacks(autoPlay);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            startAutoPlay();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAutoPlay();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removed before detaching so that no move stays queued while the banner is off screen.
        // Attaching again restarts the timer.
        removeCallbacks(autoPlay);
        super.onDetachedFromWindow();
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: at density 1.5, dp(6) is 9 and dp(3) is round(4.5) = 5.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Works on its own copy of the page list, so later changes to pages do not alter an adapter
     * that is already set. Each page view also serves as its own key object.
     */
    private static final class BannerAdapter extends PagerAdapter {
        private final List<View> views;

        BannerAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View view = views.get(position);
            // A view handed in again by a later setViews may still sit in the old page.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Pages that leave the pager's kept range are detached here and added back by
            // instantiateItem, so the same view object is reused rather than rebuilt.
            container.removeView((View) object);
        }
    }
}
