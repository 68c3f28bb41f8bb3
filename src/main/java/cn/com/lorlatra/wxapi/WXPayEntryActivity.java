/*
 * Receives the WeChat SDK callback intent and closes itself straight after. onCreate and
 * onNewIntent hand the intent to the IWXAPI, which calls onResp on this handler when it recognises
 * the intent.
 */
package cn.com.lorlatra.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.com.lorlatra.bean.CountBean;
import cn.com.lorlatra.bus.RxBus;
import cn.com.lorlatra.config.AppConfig;
import cn.com.lorlatra.helper.SpUtil;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import timber.log.Timber;

/**
 * 微信支付结果页：把结果码（errCode，0 成功、-1 错误、-2 取消）作为 CountBean 发到 RxBus，WxPayTask 据此回传页面。
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // WxPayTask stores the appid it paid with; the app's own id is the fallback.
        String appId = SpUtil.getStringFromAppContext("wxPayAppid");
        api = WXAPIFactory.createWXAPI(this, TextUtils.isEmpty(appId) ? AppConfig.INSTANCE.getWechatAppId() : appId);
        // The activity sets no layout of its own, so it closes rather than staying on screen when
        // handleIntent reports the intent as unhandled.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Reuses the api built in onCreate, so a new intent is handled with the app id chosen at
        // that time.
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Timber.d("WXPayEntryActivity/onResp: type %s, errCode %s", resp.getType(), resp.errCode);
        // Responses of any other type are only logged. The screen closes after every response
        // either way.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            RxBus.getInstance().post(new CountBean().setCount(resp.errCode));
        }
        finish();
    }
}
