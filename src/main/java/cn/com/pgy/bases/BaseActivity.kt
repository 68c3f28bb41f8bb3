package cn.com.pgy.bases

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import cn.com.lorlatra.view.SrsWebView

/**
 * Base of the app's activities. Subclasses call initView/initData/readExtras/setupListeners from
 * their own onCreate; this class only routes activity results to a registered listener, dismisses
 * registered dialogs when the activity is destroyed and reports exceptions.
 */
open class BaseActivity : AppCompatActivity() {

    private var activityResultListener: OnActivityResultListener? = null

    private val dismissCallbacks = ArrayList<DismissCallback>()

    /** The page's bridge WebView; screens without one keep null. */
    open val webView: SrsWebView?
        get() = null

    open fun initView() {}

    open fun initData() {}

    open fun setupListeners() {}

    open fun readExtras() {}

    /** Keeps the callback until onDestroy, where it is asked to dismiss. */
    fun registerDialog(cb: DismissCallback) {
        if (!dismissCallbacks.contains(cb)) {
            dismissCallbacks.add(cb)
        }
    }

    /** The listener receives every later activity result; null removes it. */
    fun setOnActivityResultListener(l: OnActivityResultListener?) {
        activityResultListener = l
    }

    fun reportException(context: Context?, e: Exception) {
        BaseHelper.reportStaticException(context, e)
    }

    @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        activityResultListener?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // Copied first: a callback may unregister or register while being dismissed.
        val callbacks = ArrayList(dismissCallbacks)
        dismissCallbacks.clear()
        for (cb in callbacks) {
            try {
                cb.onDismissRequested()
            } catch (e: Exception) {
                reportException(this, e)
            }
        }
        activityResultListener = null
        super.onDestroy()
    }

    interface DismissCallback {
        fun onDismissRequested()
    }

    interface OnActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    }
}
