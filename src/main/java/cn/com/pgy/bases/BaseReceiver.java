package cn.com.pgy.bases;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.alibaba.fastjson.JSONObject;

/**
 * Base of the app's broadcast receivers; reports exceptions the same way as BaseHelper.
 */
public abstract class BaseReceiver extends BroadcastReceiver {

    public void reportException(Context context, JSONObject json, Exception e) {
        new BaseHelper().reportException(context, json, e);
    }
}
