/*
 * Builds the intent that opens InnerWebBrowser for a given title and URL.
 */
package cn.com.lorlatra.helper

import android.content.Context
import android.content.Intent
import android.os.Bundle

import cn.com.lorlatra.model.InnerWebBrowserModel
import cn.com.lorlatra.ui.activity.InnerWebBrowser

object WebBrowserIntents {

    @JvmStatic
    fun createIntent(context: Context, title: String?, url: String?): Intent {
        val model = InnerWebBrowserModel(title, url)
        val bundle = Bundle()
        bundle.putParcelable("INNER_WEB_MODEL", model)
        val intent = Intent(context, InnerWebBrowser::class.java)
        // The model is nested twice: it sits under "INNER_WEB_MODEL" in a bundle stored as the
        // extra "data", so the receiving activity must unwrap both keys.
        intent.putExtra("data", bundle)

        return intent
    }
}
