/*
 * Starts an app payment from request fields and answers the page with the resulting error code.
 * run subscribes to CountBean events on RxBus, then registers the app id, stores it under
 * "wxPayAppid", fills a PayReq from the matching JSON keys and sends it. The first CountBean
 * received answers the page with its count as errCode and ends the subscription.
 */
package cn.com.lorlatra.tasks.share;

import cn.com.pgy.bases.BaseActivity;
import cn.com.lorlatra.bean.CountBean;
import cn.com.lorlatra.bus.RxBus;
import cn.com.lorlatra.helper.SpUtil;
import cn.com.lorlatra.jsinterface.Message;
import cn.com.lorlatra.tasks.BaseTask;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.disposables.Disposable;

import timber.log.Timber;

/**
 * 微信支付
 */
public class WxPayTask extends BaseTask {

    /**
     * Holds the RxBus subscription so it can be ended after the first result or when sending
     * fails.
     */
    private Disposable disposable;

    public WxPayTask(BaseActivity activity, Message message) {
        super(activity, message);
    }


    // 订阅支付结果
    private void subscribePayResult() {

        disposable = RxBus.getDefault().subscribe(CountBean.class, countBean -> {

            // Disposing first makes this handler answer only once, even if more CountBean events
            // are posted.
            disposable.dispose();

            callbackJson.put("errCode", countBean.getCount());
            respond(callbackJson.toJSONString());

        });

    }


    @Override
    public void run() {

        // Subscribing before the send means disposable is already set when a failed sendReq
        // disposes it below. It also means no result event can arrive before the listener exists.
        subscribePayResult();

        IWXAPI accessApi = WXAPIFactory.createWXAPI(activity, null);
        accessApi.registerApp(request.getString("appid"));

        // 保存支付appid
        SpUtil.put("wxPayAppid", request.getString("appid"));

        PayReq payReq = new PayReq();

        payReq.appId = request.getString("appid");
        payReq.partnerId = request.getString("partnerid");
        payReq.prepayId = request.getString("prepayid");
        payReq.packageValue = request.getString("packageValue");
        payReq.nonceStr = request.getString("noncestr");
        payReq.timeStamp = request.getString("timestamp");
        payReq.sign = request.getString("sign");

        // A request that is not sent is answered at once with errCode -1 (error); otherwise the page
        // hears back through the CountBean event.
        boolean result = accessApi.sendReq(payReq);
        Timber.d("result: %s", result);
        if (!result) {
            disposable.dispose();
            callbackJson.put("errCode", BaseResp.ErrCode.ERR_COMM);
            respond(callbackJson.toJSONString());
        }

    }

}
