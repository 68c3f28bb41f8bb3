/*
 * Lets the web page pick a phone number from the device contacts. run registers this task as the
 * activity's result listener, asks for READ_CONTACTS and, when it is granted, launches the contact
 * picker with request code 25. onActivityResult checks that code and RESULT_OK, queries the
 * returned contact URI and puts the number under code. Any other outcome responds with errorMsg,
 * while a denied permission only shows a toast and sends no response.
 */
package cn.com.lorlatra.tasks;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import cn.com.pgy.bases.BaseActivity;
import cn.com.pgy.bases.BaseHelper;
import cn.com.lorlatra.R;
import cn.com.lorlatra.helper.AppHelper;
import cn.com.lorlatra.helper.ToastUtils2;
import cn.com.lorlatra.jsinterface.Message;

import com.tbruyelle.rxpermissions2.RxPermissions;
import timber.log.Timber;

/**
 * @类说明：读取-联系人
 */
@SuppressWarnings({"unused","WeakerAccess"})
public class ReadContactsTask extends BaseTask implements BaseActivity.OnActivityResultListener {
    // Links the picker launch in run to its result in onActivityResult.
    private static final int REQUEST_PICK_CONTACT = 25;

    public ReadContactsTask(BaseActivity activity, Message message) {
        super(activity, message);
    }

    @Override
    public void run() {
        // Registered before the permission request so the picker's result comes back to this task.
        activity.setOnActivityResultListener(this);
        try {
            RxPermissions rxPermissions = new RxPermissions(activity);
            rxPermissions.requestEach(Manifest.permission.READ_CONTACTS)
                    .subscribe(permission -> {
                        // will emit 1 Permission object
                        if (permission.granted) {
                            AppHelper.pickContact(activity, REQUEST_PICK_CONTACT);
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            ToastUtils2.showShort(activity, R.string.permission_contact_rationale);
                        } else {
                            ToastUtils2.showShort(activity, R.string.contacts_denied);
                        }
                    });
        } catch (Exception e) {
            reportException(activity, e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        // Any other request code, or a cancelled pick, answers with the same errorMsg as a pick
        // without a number.
        if (requestCode == REQUEST_PICK_CONTACT && resultCode == Activity.RESULT_OK) {
            handleContactPick(dataIntent);
        } else {
            callbackJson.put("errorMsg", "请输入有效电话号码");
            respond(callbackJson.toString());
        }
    }

    /**
     * 处理联系人选中结果
     *
     * @param data 返回结果
     */
    private void handleContactPick(Intent data) {
        try {
            if (data != null) {
                Uri contactsUri = data.getData();
                Cursor cursor = activity.getContentResolver().query(contactsUri, null, null, null, null);
                String num = null;
                // Keeps the number from the last row; with no rows num stays null and errorMsg is
                // sent.
                while (cursor.moveToNext()) {
                    int index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    num = cursor.getString(index);
                }
                cursor.close();

                if (!TextUtils.isEmpty(num)) {
                    callbackJson.put("code", num);
                    Timber.d("num: %s", message.getCallbackString());
                } else {
                    callbackJson.put("errorMsg", "请输入有效电话号码");
                }
                // Both branches here respond with message.getCallbackString(), while the failure
                // paths in onActivityResult and the catch send callbackJson.toString().
                respond(message.getCallbackString());
            } else {
                callbackJson.put("errorMsg", "请输入有效电话号码");
                respond(message.getCallbackString());
            }
        } catch (Exception e) {
            // A query that fails, or returns a null cursor so that moveToNext throws, ends here:
            // the failure is reported and errorMsg sent.
            BaseHelper.reportStaticException(activity, e);
            callbackJson.put("errorMsg", "请输入有效电话号码");
            respond(callbackJson.toString());
        }
    }
}
