package cn.com.lorlatra.receiver

import android.content.Context

import cn.jpush.android.service.JPushMessageReceiver

import m.a.b

class PushReceiver : JPushMessageReceiver() {

    /**
     * registrationID may be null, in which case the text passed on reads "p1 null".
     */
    override fun onRegister(context: Context?, registrationID: String?) {
        super.onRegister(context, registrationID)
        b.b("p1 "+registrationID)
    }
}
