/*
 * Holds the intent action strings for the photo result and secondary WebView loading broadcasts.
 */
package cn.com.lorlatra.broadcast

object BroadcastActions {

    const val SEND_TAKE_PHOTO_RESULT = "ministop.intent.action.SEND_TAKE_PHOTO_RESULT"

    const val SECONDARY_WEBVIEW_LOADING_RESULT = "ministop.intent.action.SECONDARY_WEBVIEW_LOADING_RESULT"


}
