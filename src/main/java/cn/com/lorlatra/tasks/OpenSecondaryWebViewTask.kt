/*
 * Opens InnerWebBrowser with a url and a titleBarDisappear flag taken from the Message, then waits
 * for a broadcast on the SECONDARY_WEBVIEW_LOADING_RESULT action that says whether loading worked.
 * run registers the receiver. Whichever of sendSuccess or sendError answers also unregisters it,
 * so one request gets one reply.
 */
package cn.com.lorlatra.tasks

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.core.content.ContextCompat
import cn.com.pgy.bases.BaseActivity
import cn.com.lorlatra.jsinterface.Message
import cn.com.lorlatra.ui.activity.InnerWebBrowser
import timber.log.Timber

class OpenSecondaryWebViewTask(baseActivity: BaseActivity, message: Message) : BaseTask(baseActivity, message) {

    private val resultReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val loadResult = intent?.getStringExtra(LOAD_RESULT_KEY)
            // Only the exact string SUCCESS counts as success. Any other value, or a missing
            // extra, is passed on as the error, which may then be null.
            if (loadResult == "SUCCESS") {
                sendSuccess("SUCCESS")
            } else {
                sendError(loadResult)
            }
        }
    }

    companion object {
        const val LOAD_RESULT_KEY = "loadResult"
        private val resultFilter = IntentFilter("ministop.intent.action.SECONDARY_WEBVIEW_LOADING_RESULT")
        fun getResultFilter(): IntentFilter {
            return resultFilter
        }
    }

    private fun sendSuccess(value: String) {
        callbackJson.put("value", value)
        respond(callbackJson.toString())
        Timber.d("sendSuccess")
        activity.unregisterReceiver(resultReceiver)
    }

    override fun run() {
        try {
            // Registering before startActivity means a result broadcast sent as soon as the page
            // loads is not missed. RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
            ContextCompat.registerReceiver(activity, resultReceiver, resultFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
            val titleBarDisappear = request.getBooleanValue("titleBarDisappear")
            val url = request.getString("url")
            val webIntent = Intent(activity, InnerWebBrowser::class.java)
            val data = Bundle()
            data.putBoolean("titleBarDisappear", titleBarDisappear)
            data.putString("url", url)
            webIntent.putExtra("data", data)
            activity.startActivity(webIntent)
        }catch (e: Exception){ }
    }

    private fun sendError(error: String?) {
        callbackJson.put("error", error)
        respond(callbackJson.toString())
        Timber.d("sendError")
        activity.unregisterReceiver(resultReceiver)
    }
}
