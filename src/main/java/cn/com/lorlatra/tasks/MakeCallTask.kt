/*
 * Opens the phone dialer for a number sent in a Message, after asking for CALL_PHONE through
 * RxPermissions. The result reaches the caller through respond, with callbackJson holding either a
 * value of SUCCESS or an error string.
 */
package cn.com.lorlatra.tasks

import android.Manifest
import android.content.Intent
import android.net.Uri
import cn.com.pgy.bases.BaseActivity
import cn.com.lorlatra.jsinterface.Message
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

class MakeCallTask(baseActivity: BaseActivity, message: Message) : BaseTask(baseActivity, message) {

    companion object {
        private const val NO_PERMISSION_ERROR = "MAKE_CALL_NO_PERMISSION"
    }

    private fun sendError(error: String) {
        callbackJson.put("error", error)
        respond(callbackJson.toString())
    }

    private fun sendSuccess() {
        callbackJson.put("value", "SUCCESS")
        respond(callbackJson.toString())
    }

    override fun run() {
        try{
            // requestEachCombined emits a single Permission that stands for all listed
            // permissions, so onNext runs once per request.
            RxPermissions(activity)
                    .requestEachCombined(Manifest.permission.CALL_PHONE)
                    .subscribe(object : Observer<Permission> {
                        override fun onComplete() {

                        }

                        override fun onSubscribe(d: Disposable) {
                        }

                        override fun onNext(permission: Permission) {
                            if (permission.granted) {
                                // A missing phoneNumber key ends onNext here with an error, before
                                // any intent is built.
                                val phoneNumber = request["phoneNumber"]?: run {
                                    sendError("phoneNumber is null")
                                    return
                                }

                                // ACTION_DIAL only shows the dialer with the number filled in, for
                                // example tel:12345; the user still places the call.
                                val intent = Intent(Intent.ACTION_DIAL)
                                intent.data = Uri.parse("tel:$phoneNumber")
                                activity.startActivity(intent)
                                sendSuccess()
                            } else if (permission.shouldShowRequestPermissionRationale) {
                                sendError(NO_PERMISSION_ERROR)
                            } else {
                                sendError(NO_PERMISSION_ERROR)
                            }
                        }

                        override fun onError(e: Throwable) {
                            sendError(e.toString())
                        }
                    })
        }catch (e: Exception){ e.printStackTrace() }

    }
}
