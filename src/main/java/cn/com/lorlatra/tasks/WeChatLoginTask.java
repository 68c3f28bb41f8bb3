/*
 * Logs the user in with WeChat through the Umeng share SDK and returns profile fields to the page.
 * loginWithWechat checks that the app is installed and that the request carries the app id and
 * secret, registers them with PlatformConfig and starts OAuth one second later. authListener
 * copies the auth data into callbackJson, then posts fetchUserInfo to the main thread.
 * fetchUserInfo fetches the profile, fills callbackJson again and replies. An error or cancel at
 * either stage replies with an error marker.
 */
package cn.com.lorlatra.tasks;

import android.os.Handler;

import cn.com.pgy.bases.BaseActivity;
import cn.com.lorlatra.R;
import cn.com.lorlatra.helper.AppHelper;
import cn.com.lorlatra.helper.ToastUtils2;
import cn.com.lorlatra.jsinterface.Message;
import cn.com.lorlatra.ui.popup.ProgressDialog;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.AppUtils;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

import timber.log.Timber;

public class WeChatLoginTask extends BaseTask {


    private UMShareAPI shareApi;
    private ProgressDialog loadingDialog;
    private String[] wechatFieldNames = {"unionid", "nickname", "headimgurl", "sex"};
    private String[] weiboFieldNames = {"unionid", "name", "iconurl", "gender"};

    public WeChatLoginTask(BaseActivity activity, Message message) {
        super(activity, message);

        shareApi = UMShareAPI.get(activity);
        // 日志中不输出 AppSecret
        JSONObject loggedRequest = (JSONObject) request.clone();
        loggedRequest.remove("wechatAppSecret");
        Timber.d("callback: %s", loggedRequest.toString());
    }

    /*
     * 授权回调
     * */
    private UMAuthListener authListener = new UMAuthListener() {

        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {

            dismissLoading();
            // A null data map ends the flow here with no reply.
            if (data == null) {
                return;
            }

            Timber.d("微信授权回调onComplete  mapLength: %s", data.size());
            fillUserInfo(data);
            // Fields filled from the auth data stay in callbackJson, and profile values with the
            // same keys overwrite them.
            AppHelper.postDelayedOnMainThread(activity, ()->{
                fetchUserInfo();
            });

        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            Timber.d("微信授权回调onError");
            dismissLoading();
            sendError();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            Timber.d("微信授权回调onCancel");
            dismissLoading();
            sendError();
        }

        @Override
        public void onStart(SHARE_MEDIA platform) {

        }
    };

    private void fetchUserInfo() {
        // The platform is fixed to WEIXIN here, whatever shareMedia loginWithWechat was given.
        shareApi.getPlatformInfo(activity, SHARE_MEDIA.WEIXIN, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA platform) {

            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                Timber.d("获取用户资料信息onComplete");
                if (data != null) {
                    fillUserInfo(data);
                    Timber.d("用户资料： %s", callbackJson.toString());
                    respond(callbackJson.toString());
                }
            }

            @Override
            public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                Timber.d("获取用户资料信息onError");

                sendError();
            }

            @Override
            public void onCancel(SHARE_MEDIA platform, int action) {
                Timber.d("获取用户资料信息onCancel");

                sendError();
            }
        });
    }

    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    private void sendError() {
        // The error value is the literal string errorMsg, not a description of the failure. Fields
        // already filled stay in the reply.
        callbackJson.put("error", "errorMsg");
        respond(callbackJson.toString());
    }

    @Override
    public void run() {
        try {
            String vendor = request.getString("vendor");
            switch (vendor) {
                case "wechat":
                    loginWithWechat(SHARE_MEDIA.WEIXIN);
                    break;
                // weibo is accepted but does nothing and sends no reply, as does an unknown
                // vendor. A missing vendor throws from the switch and is reported.
                case "weibo":
                    break;
            }
        } catch (Exception e) {
            reportException(activity, request, e);
        }
    }

    private void loginWithWechat(SHARE_MEDIA shareMedia) {
        if (!AppUtils.isAppInstalled("com.tencent.mm")) {
            ToastUtils2.showShort(activity, R.string.please_install_wechat);
            sendError();
            return;
        }
        prepareLogin();
        if (request.containsKey("wechatAppId") && request.containsKey("wechatAppSecret")) {
            PlatformConfig.setWeixin(request.getString("wechatAppId"), request.getString("wechatAppSecret"));

            // The OAuth start is delayed one second on a Handler bound to the calling thread's
            // Looper, after the credentials are set. new Handler() requires that thread to have a
            // Looper.
            new Handler().postDelayed(() -> {
                shareApi.doOauthVerify(activity, shareMedia, authListener);
            }, 1000);
        } else {
            sendError();
        }
    }

    private void prepareLogin() {

    }

    /**
     * Maps SDK keys to reply keys: unionid to unionid, name to nickName and iconurl to headerUrl.
     * gender becomes 1 when its value is 男 and 0 otherwise. Example: {name: A, gender: x} gives
     * nickName A and gender 0. Other keys are only logged.
     */
    private void fillUserInfo(Map<String, String> data) {
        try {
            for (String key : data.keySet()) {
                if ("unionid".equals(key)) {
                    callbackJson.put("unionid", data.get(key));
                }
                if ("name".equals(key)) {
                    callbackJson.put("nickName", data.get(key));
                }
                if ("iconurl".equals(key)) {
                    callbackJson.put("headerUrl", data.get(key));
                }
                if ("gender".equals(key)) {
                    if ("男".equals(data.get(key)))
                        callbackJson.put("gender", "1");
                    else
                        callbackJson.put("gender", "0");
                }

                Timber.d("key: %s, value: %s", key, data.get(key));
            }
        } catch (Exception e) {
            reportException(activity, callbackJson, e);
        }
    }


}
