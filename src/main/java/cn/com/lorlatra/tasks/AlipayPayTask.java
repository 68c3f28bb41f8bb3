/*
 * Runs an Alipay payment for the page that sent the message and returns the SDK result through the
 * bridge. run builds a Flowable whose body calls PayTask.payV2 on a thread from the shared pool,
 * keeping that call off the main thread. The result is then handled on the main thread, where it
 * is copied into callbackJson and sent with respond. A null result or any thrown error instead
 * produces a single reply carrying a fail marker.
 */
package cn.com.lorlatra.tasks;

import cn.com.pgy.bases.BaseActivity;
import cn.com.lorlatra.jsinterface.Message;
import cn.com.lorlatra.thread.ThreadUtils;

import com.alipay.sdk.app.PayTask;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Iterator;
import java.util.Map;

import timber.log.Timber;

public class AlipayPayTask extends BaseTask {

    public AlipayPayTask(BaseActivity activity, Message message) {
        super(activity, message);
    }

    @Override
    public void run() {

        Flowable.create((FlowableOnSubscribe<Map<String, String>>) e -> {

            String orderInfo = request.getString("orderInfo");
            // orderInfo is passed exactly as received; when the page omits it, fastjson's
            // getString gives null and that null reaches the SDK.
            Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);
            if (result == null) {
                e.onError(new Throwable("支付失败"));
            } else {
                e.onNext(result);
            }
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.from(ThreadUtils.getThreadPool()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {

                    // Every key the SDK returned is copied as-is into callbackJson, so the page
                    // gets the SDK's own result fields next to anything the message had already
                    // placed there.
                    Iterator<Map.Entry<String, String>> it = result.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, String> item = it.next();
                        callbackJson.put(item.getKey(), item.getValue());
                    }

                    Timber.d(callbackJson.toJSONString());
                    respond(callbackJson.toString());
                }, throwable -> {
                    // This path covers both the null-result case and exceptions thrown by payV2;
                    // the page then sees the key fail and none of the SDK fields.
                    callbackJson.put("fail", "fail");

                    Timber.d(callbackJson.toJSONString());
                    respond(callbackJson.toString());
                });
    }

}
