// Stand-in for cn.jpush.android.service.JPushMessageReceiver (JPush client SDK, not served): the receiver of
// cn.jpush.android.intent.RECEIVE_MESSAGE that turns the client's broadcasts into callbacks.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent != null && JPushInterface.ACTION_RECEIVE_MESSAGE.equals(intent.getAction())
                && intent.hasExtra(JPushInterface.EXTRA_REGISTRATION_ID)) {
            onRegister(context, intent.getStringExtra(JPushInterface.EXTRA_REGISTRATION_ID));
        }
    }

    /** The device got its registration id. */
    public void onRegister(Context context, String registrationId) {
    }
}
