/*
 * Opens the payment app named by the request's vendor, or opens a given url. No reply is sent to
 * the page. Each vendor maps to a package name and an install-prompt string. The wechat case first
 * tries WeChatPayHelper and falls back to launchApp only when that reports the app is missing.
 */
package cn.com.lorlatra.tasks;

import android.content.Intent;
import android.net.Uri;

import androidx.annotation.StringRes;

import cn.com.pgy.bases.BaseActivity;
import cn.com.lorlatra.R;
import cn.com.lorlatra.helper.AppHelper;
import cn.com.lorlatra.helper.ToastUtils2;
import cn.com.lorlatra.jsinterface.Message;
import cn.com.lorlatra.openapi.WeChatPayHelper;

import com.blankj.utilcode.util.AppUtils;

public class OpenPayAppTask extends BaseTask {

    public OpenPayAppTask(BaseActivity activity, Message message) {
        super(activity, message);
    }

    // 已安装则打开应用（或打开 url），未安装则跳转应用市场并提示
    private void launchApp(String packageName, @StringRes int messageId, String url) {
        if (AppUtils.isAppInstalled(packageName)) {
            // With no url the package's launcher intent is started. A url is instead opened as a
            // plain VIEW intent, which the system may route to any app that handles it, not just
            // packageName.
            if (isEmpty(url)) {
                Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
                activity.startActivity(intent);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
            }
        } else {
            AppHelper.openAppStore(activity, String.format("market://details?id=%s", packageName));

            ToastUtils2.showShort(activity, messageId);
        }
    }

    @Override
    public void run() {
        try {
            String vendor = request.getString("vendor");
            String url = request.getString("url");
            // A request without vendor makes the string switch throw NullPointerException, which
            // the catch below reports. Unknown vendors fall through and do nothing.
            switch (vendor) {
                case "alipay":
                    launchApp("com.eg.android.AlipayGphone", R.string.plz_install_ali, url);
                    break;
                case "wechat":
                    boolean installed = WeChatPayHelper.Companion.pay(activity);
                    if (!installed) {
                        launchApp("com.tencent.mm", R.string.plz_install_weixin, null);
                    }
                    break;
                case "yizhifu":
                    launchApp("com.chinatelecom.bestpayclient", R.string.plz_install_yizhifu, url);
                    break;
            }
        } catch (Exception e) {
            reportException(activity, request, e);
        }
    }


}
