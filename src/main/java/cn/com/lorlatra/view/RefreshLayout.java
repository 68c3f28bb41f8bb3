/*
 * This is a swipe-to-refresh container that, once given a web view, lets the pull gesture start
 * only when that web view is scrolled to the top. Otherwise it uses the base class rule.
 */
package cn.com.lorlatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import timber.log.Timber;

public class RefreshLayout extends SwipeRefreshLayout {
    private WebView srsWebView;

    public RefreshLayout(Context context) {
        super(context);
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canChildScrollUp() {
        // A nonzero scrollY means the page can still scroll up, so returning true blocks the
        // refresh gesture.
        if (srsWebView != null) {
            Timber.d("getScrollY(): %s    %s", srsWebView.getScrollY(), getScrollY());
            return srsWebView.getScrollY() != 0;
        }
        return super.canChildScrollUp();
    }

    public void setSrsWebView(WebView srsWebView) {
        this.srsWebView = srsWebView;
    }
}
