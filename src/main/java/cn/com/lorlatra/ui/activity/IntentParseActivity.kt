/*
 * Turns an incoming deep link into a launch of InnerWebBrowser and then closes itself, both on
 * first start and on onNewIntent. Only the URI path "/secondary" starts the browser, passing its
 * mainUrl and redirectUrl query parameters on as extras, which may be null. A missing URI or any
 * other path simply finishes.
 */
package cn.com.lorlatra.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class IntentParseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        parseIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        parseIntent(intent)
    }

    private fun parseIntent(intent: Intent?) {
        try {
            val uri: Uri? = intent?.data
            if (uri != null) {
                when (uri.path) {
                    "/secondary" -> {
                        val mainUrl = uri.getQueryParameter("mainUrl")
                        val redirectUrl = uri.getQueryParameter("redirectUrl")
                        // The parameters are already decoded here, and InnerWebBrowser.parseIntent
                        // decodes them once more.
                        startActivity(Intent(this, InnerWebBrowser::class.java).also {
                            it.putExtra("mainUrl", mainUrl)
                            it.putExtra("redirectUrl", redirectUrl)
                        })
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            finish()
        } finally {
            // The finally block closes this screen whether or not the launch succeeded.
            finish()
        }
    }
}
