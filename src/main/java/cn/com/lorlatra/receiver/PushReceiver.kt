/*
 * Receives JPush callbacks and logs the registration ID at debug level after the superclass has
 * done its default handling.
 */
package cn.com.lorlatra.receiver

import android.content.Context

import cn.jpush.android.service.JPushMessageReceiver

import timber.log.Timber

class PushReceiver : JPushMessageReceiver() {

    override fun onRegister(context: Context?, registrationID: String?) {
        super.onRegister(context, registrationID)
        Timber.d("p1 "+registrationID)
    }
}
