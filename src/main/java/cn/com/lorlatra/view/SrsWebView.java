/*
 * This web view builds on the bridge web view base class. On platform versions below
 * JELLY_BEAN_MR1, both constructors remove three built-in JavaScript interfaces. On those same
 * versions, addJavascriptInterface does nothing, so only later versions expose Java objects to
 * page script. The view also records the Y coordinate of each touch-down, which is exposed through
 * getWebviewFocus.
 */
package cn.com.lorlatra.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.chopper.bridgewebview.WVJBWebView;
import timber.log.Timber;

/**
 *<br> Desc: 解决Webview软件漏洞
 */

public class SrsWebView extends WVJBWebView {
    public SrsWebView(Context context) {
        super(context);
        this.removeSearchBoxJavaBridgeInterface();
        this.removeAccessibility();
        this.removeAccessibilityTraversal();
    }

    public SrsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.removeSearchBoxJavaBridgeInterface();
        this.removeAccessibility();
        this.removeAccessibilityTraversal();
    }


    //安全漏洞修复：移除android中一个监听保存搜索内容的接口
    private void removeSearchBoxJavaBridgeInterface() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            removeJavascriptInterface("searchBoxJavaBridge_");
        }
    }

    //安全漏洞修复：移除另外一个可能被远程攻击者利用的javascript接口
    private void removeAccessibility() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            removeJavascriptInterface("accessibility");
        }
    }

    //安全漏洞修复：移除另外一个可能被远程攻击者利用的javascript接口
    private void removeAccessibilityTraversal() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            removeJavascriptInterface("accessibilityTraversal");
        }
    }

    @Override
    public void addJavascriptInterface(Object object, String name) {
        // Below this level, the call is dropped silently and no error is raised.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            super.addJavascriptInterface(object, name);
        }
    }

    public float webviewFocus;

    public float getWebviewFocus() {
        return webviewFocus;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN updates the value, so it holds the position where the latest gesture
        // started. The event is still passed on unchanged.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            webviewFocus = ev.getY();
            Timber.d("onTouchEvent/webViewFocus: %s", webviewFocus);
        }
        return super.onInterceptTouchEvent(ev);
    }
}
