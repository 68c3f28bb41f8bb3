/*
 * Tells the web page whether the device is below KitKat, acknowledges the call, then loads stored
 * notifications off the main thread and posts them on RxBus. sendAndroidVersion calls the page's
 * nativeApp.getAndroidVersion with a JSON object and responds with the message's callback string.
 * pushMessages sets the IS_XWALK_READY flag and reads all notifications on the shared thread pool.
 * Only when a user id exists and rows were found is the list handed to the main thread for
 * posting.
 */
package cn.com.lorlatra.tasks;

import android.os.Build;

import cn.com.pgy.bases.BaseActivity;
import cn.com.lorlatra.application.Yoren;
import cn.com.lorlatra.bean.NotificationListBean;
import cn.com.lorlatra.bus.RxBus;
import cn.com.lorlatra.dao.NotificationDao;
import cn.com.lorlatra.db.dbmodel.NotificationDbModel;
import cn.com.lorlatra.helper.SpUtil;
import cn.com.lorlatra.jsinterface.Message;
import cn.com.lorlatra.support.UserInfoHelper;
import cn.com.lorlatra.thread.ThreadUtils;

import com.alibaba.fastjson.JSONObject;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import timber.log.Timber;

/**
 * @类说明：推送消息回调
 */
public class PushMessageTask extends BaseTask {
    public PushMessageTask(BaseActivity activity, Message message) {
        super(activity, message);
    }

    private void sendAndroidVersion() {
        JSONObject version = new JSONObject();
        // Below KitKat the page gets {"version":"lessThan"}; KitKat and above get
        // {"version":"greatThan"}.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            version.put("version", "lessThan");
        } else {
            version.put("version", "greatThan");
        }
        // The JSON is inserted as an object literal and JSON.stringify turns it back into a string
        // for the page; the result callback does nothing.
        activity.getWebView().evaluateJavascript(String.format("javascript:nativeApp.getAndroidVersion(JSON.stringify(%s))", version.toString()), s -> {

        });
        respond(message.getCallbackString());
    }

    /**
     * 推送消息
     */
    private void pushMessages() {
        // Runs on the thread pool; completing without onNext means the subscriber posts nothing.
        Flowable.create((FlowableEmitter<List<NotificationDbModel>> emitter) -> {
            Timber.d("H5InitializedTask/pushMessageToJs");
            SpUtil.putBoolean(activity, "IS_XWALK_READY", true);
            List<NotificationDbModel> dbModels = NotificationDao.getInstance().findAll();

            // No user id, or no stored rows, ends the stream with no post.
            if (isEmpty(UserInfoHelper.getUserId())) {
                emitter.onComplete();
            } else if (dbModels == null || dbModels.size() == 0) {
                emitter.onComplete();
            } else {
                emitter.onNext(dbModels);
            }
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.from(ThreadUtils.getThreadPool()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(dbModels -> {
                    if (dbModels != null && dbModels.size() > 0) {
                        // Posts a single NotificationListBean carrying the whole list.
                        RxBus.getInstance().post(new NotificationListBean().setNotifications(dbModels));
                    }
                }, throwable -> reportException(Yoren.instance.getContext(), new Exception(throwable)), () -> {

                });
    }

    @Override
    public void run() {
        // The version call comes first, then the notifications; the second does not wait for the
        // page's answer to the first.
        sendAndroidVersion();
        pushMessages();
    }
}
