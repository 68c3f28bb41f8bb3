// Stand-in for the accessors Kotlin Android Extensions generated for layout activity_inner_browser
// (the plugin is gone in Kotlin 2): each looks its view up by id (non-null, as the synthetics were).
package kotlinx.android.synthetic.main.activity_inner_browser

import android.app.Activity
import android.widget.TextView
import cn.com.lorlatra.R
import cn.com.lorlatra.view.SrsWebView

val Activity.innerWebView: SrsWebView
    get() = findViewById<SrsWebView>(R.id.innerWebView)!!

val Activity.webTitleView: TextView
    get() = findViewById<TextView>(R.id.webTitleView)!!
