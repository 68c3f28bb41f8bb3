/*
 * Opens a url from the page in the way chosen by the request's mode: the system browser, the
 * in-app browser activity, an in-app route posted on RxBus, or a specific app package. run copies
 * url and title into fields, then dispatches on mode. Each opener returns quietly on an empty url
 * and reports exceptions instead of rethrowing them. No reply is sent to the page.
 */
package cn.com.lorlatra.tasks;

import android.content.Intent;
import android.net.Uri;

import cn.com.pgy.bases.BaseActivity;
import cn.com.lorlatra.R;
import cn.com.lorlatra.bean.NameBean;
import cn.com.lorlatra.bus.RxBus;
import cn.com.lorlatra.helper.StatusBarUtil;
import cn.com.lorlatra.helper.WebBrowserIntents;
import cn.com.lorlatra.jsinterface.Message;

import com.blankj.utilcode.util.AppUtils;

import timber.log.Timber;

public class OpenUrlTask extends BaseTask {

    private String url;

    private String title;

    public OpenUrlTask(BaseActivity activity, Message message) {
        super(activity, message);
    }

    /**
     * Builds a hash route from router and path. The detail routes become router/path, so
     * #couponDetail with path 12 gives #couponDetail/12. #survey and #products are kept alone, #
     * stays #, and any other router gives an empty string. A null router throws from the switch.
     */
    private String buildRouteUrl(String router, String path) {
        Timber.d("router: %s", router);
        String url = "";
        switch (router) {
            case "#":
                url += "#";
                break;
            case "#couponDetail":
                url += router;
                url += "/";
                url += path;
                break;
            case "#wxCouponDetail":
                url += router;
                url += "/";
                url += path;
                break;
            case "#survey":
                url += router;
                break;
            case "#products":
                url += router;
                break;
            case "#productDetail":
                url += router;
                url += "/";
                url += path;
                break;
            default:
                break;
        }

        Timber.d("url: %s", url);
        return url;
    }

    private void openInnerBrowser(String url, String title) {
        try {
            Timber.d("url: %s, title: %s, isEmpty(url): %s", url, title, isEmpty(url));
            if (isEmpty(url))
                return;
            Intent intent = WebBrowserIntents.createIntent(activity, title, url);
            Timber.d("22url: %s, title: %s", url, title);
            activity.startActivity(intent);
            // The fade animations replace the default activity transition; they apply only when
            // set right after startActivity.
            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } catch (Exception e) {
            reportException(activity, e);
        }
    }

    private void openOuterBrowser(String url) {
        try {
            if (isEmpty(url))
                return;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        } catch (Exception e) {
            reportException(activity, e);
        }
    }

    @Override
    public void run() {
        try {
            // A request without mode is ignored entirely. url and title keep their previous field
            // values when absent, which for a new task means null.
            if (!request.containsKey("mode")) {
                return;
            }

            String mode = request.getString("mode");
            if (request.containsKey("url")) {
                url = request.getString("url");
            }
            if (request.containsKey("title")) {
                title = request.getString("title");
            }

            switch (mode) {
                case "outerBrowser":
                    openOuterBrowser(url);
                    break;

                case "innerBrowser":
                    openInnerBrowser(url, title);
                    break;

                case "innerLink":
                    openInnerLink(url);
                    break;

                case "outerApp":

                    // The boolean result of setMiuiStatusBarDarkMode serves as the device check on
                    // this path. It is called two or three times, depending on the branches below.
                    Timber.d("我是MIUI： %s", StatusBarUtil.setMiuiStatusBarDarkMode(activity, true));
                    boolean specifiedAppInstalled = false;
                    if (request.containsKey("packageName")) {
                        specifiedAppInstalled = AppUtils.isAppInstalled(request.getString("packageName"));
                    }

                    // The requested package is used only when it is installed and the check is
                    // false. Example: the package is installed and the check returns true, so the
                    // url goes to the fixed store package instead. The Meizu check, then the
                    // system browser, are the later fallbacks.
                    if (specifiedAppInstalled && !StatusBarUtil.setMiuiStatusBarDarkMode(activity, true)) {
                        openInPackage(url, request.getString("packageName"));
                    } else {
                        // 是小米，内置小米应用市场打开
                        if (StatusBarUtil.setMiuiStatusBarDarkMode(activity, true)) {
                            openInPackage(url, "com.xiaomi.market");
                        } else {
                            if (StatusBarUtil.setMeizuStatusBarDarkMode(activity, true)) {
                                openInPackage(url, "com.meizu.mstore");
                            } else {
                                openOuterBrowser(url);
                            }
                        }
                    }

                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            reportException(activity, request, e);
        }
    }

    private void openInPackage(String url, String packageName) {
        try {
            if (isEmpty(url))
                return;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // setPackage restricts the VIEW intent to that package. If no activity in it can
            // handle the intent, startActivity throws ActivityNotFoundException, which is caught
            // and reported below.
            intent.setPackage(packageName);
            activity.startActivity(intent);
        } catch (Exception e) {
            reportException(activity, e);
        }
    }

    private void openInnerLink(String url) {
        try {
            if (isEmpty(url)) {
                return;
            }

            // The url is not launched here. It is posted as a NameBean on RxBus for whichever
            // subscriber handles in-app navigation.
            RxBus.getInstance().post(new NameBean().setName(url));
        } catch (Exception e) {
            reportException(activity, e);
        }
    }

}
