/*
 * On each connectivity broadcast, sets the held web view's cache mode from the current network
 * type. The receiver only runs if its owner registers it.
 */
package cn.com.lorlatra.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import cn.com.lorlatra.view.SrsWebView

import com.blankj.utilcode.util.NetworkUtils
import com.tencent.smtt.sdk.WebSettings

class ConnectivityChangeListener(private val srsWebView: SrsWebView) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            val webSettings = srsWebView.settings
            val type= NetworkUtils.getNetworkType()
            // Only 4G and Wi-Fi allow loading from the network when no cache entry exists. Any
            // other type, including no connection, limits the view to cached content.
            if (type== NetworkUtils.NetworkType.NETWORK_4G
                    || type== NetworkUtils.NetworkType.NETWORK_WIFI) {
                webSettings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            } else {
                webSettings.cacheMode = WebSettings.LOAD_CACHE_ONLY
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
