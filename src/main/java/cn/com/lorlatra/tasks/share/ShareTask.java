/*
 * Runs one share request from the page. run builds a ShareHelper, parses the request into
 * shareModel and shareUrl, and opens one of two dialogs: a two-entry bottom sheet, or a
 * three-entry centered dialog that also uses shareUrl as QR code content and offers copying the
 * link. A menu click either shares through the chosen platform, provided its app is installed, or
 * copies the link, and it always closes the dialog. The share outcome reaches callbackResult
 * through umShareListener or doShare's own error paths, and callbackResult closes the loading
 * dialog and answers the page with a "value" field. shareModel, shareUrl, shareDialog and
 * loadingDialog carry state between these steps.
 */
package cn.com.lorlatra.tasks.share;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.StringRes;
import androidx.recyclerview.widget.GridLayoutManager;

import cn.com.pgy.bases.BaseActivity;
import cn.com.lorlatra.R;
import cn.com.lorlatra.ui.recycler.BaseRecyclerAdapter;
import cn.com.lorlatra.helper.AppHelper;
import cn.com.lorlatra.helper.ToastUtils2;
import cn.com.lorlatra.jsinterface.Message;
import cn.com.lorlatra.model.AppShareModel;
import cn.com.lorlatra.model.ShareMenuModel;
import cn.com.lorlatra.tasks.BaseTask;
import cn.com.lorlatra.ui.popup.ProgressDialog;
import cn.com.lorlatra.ui.popup.ShareDialog;
import cn.com.lorlatra.widget.popup.share.ShareDialog.Builder;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

// 分享任务
public class ShareTask extends BaseTask {

    private Dialog shareDialog;
    private ProgressDialog loadingDialog;

    /**
     * Index order matters here. menuListener maps positions 0, 1 and 2 to the two share targets
     * and to copying the link, so these entries must stay in that order and in step with
     * textsWithCopy.
     */
    private int[] iconsWithCopy = {R.drawable.lawson_wechat, R.drawable.lawson_wechatmoment, R.drawable.lawson_dialog_copy_link};
    private int[] textsWithCopy = {R.string.wechat, R.string.wechat_moment, R.string.copy_link};

    /**
     * The same first two entries without the copy entry, used by the bottom sheet.
     */
    private int[] icons = {R.drawable.lawson_wechat, R.drawable.lawson_wechatmoment};
    private int[] texts = {R.string.wechat, R.string.wechat_moment};

    private BaseRecyclerAdapter<ShareMenuModel> menuAdapter;
    private AppShareModel shareModel = new AppShareModel();
    /**
     * The target URL as it came from the request, before ShareHelper adds any scheme. It is used
     * for the QR content and for copying.
     */
    private String shareUrl;

    private ShareHelper shareHelper;

    public ShareTask(BaseActivity activity, Message message) {
        super(activity, message);
    }

    // 中心, 带复制功能
    private void showCenterMenu(String qrcodeContent) {
        buildCenterDialog(qrcodeContent);
    }

    // 中心分享框
    private void buildCenterDialog(String qrcodeContent) {

        menuAdapter = shareHelper.createMenu(iconsWithCopy, textsWithCopy, menuListener);

        ShareDialog centerDialog = new ShareDialog(activity, R.style.alert_dialog_center);
        // Kept in the shared field so that menuListener can dismiss whichever dialog is open.
        shareDialog = centerDialog;

        // Three grid columns fit the three entries. The margin is one percent of the screen width,
        // for example 10.8 on a 1080-pixel-wide display, and the 60 dp offset is converted to
        // pixels first.
        centerDialog.setBackCancelable(true)
                .setTouchOutsideCancelable(true)
                .setLayoutManager(new GridLayoutManager(activity, 3))
                .setAdapter(menuAdapter)
                .setMarginDp(0.01 * AppHelper.getDisplayMetrics(activity).widthPixels)
                .setAnimStyle(R.style.center_dialog_animation)
                .setQrcodeContent(qrcodeContent)
                .setVerticalOffset(SizeUtils.dp2px(60))
                .showDialog();
    }

    private void showBottomDialog() {
        buildBottomDialog();
    }

    private void copyLink() {

        ClipboardManager myClipboard;
        myClipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData myClip;
        // The clip has no label, and its text is the unmodified target URL. This entry sends no
        // response to the page.
        myClip = ClipData.newPlainText(null, shareUrl);
        myClipboard.setPrimaryClip(myClip);

        ToastUtils2.showShort(activity, "成功复制在粘贴板");
    }

    // 底部菜单
    private void buildBottomDialog() {

        // Two grid columns for the two share entries.
        menuAdapter = shareHelper.createMenu(icons, texts, menuListener);

        shareDialog = new Builder(activity, R.style.alert_dialog_bottom)
                .setCanceledOnTouchOutside(true)
                .setCancelable(true)
                .setTitle(R.string.share_to_title)
                .setMargin(0d)
                .setType(Builder.TYPE_BOTTOM)
                .setWindowAnimation(R.style.bottom_dialog_animation)
                .setLayoutManager(new GridLayoutManager(activity, 2))
                .setAdapter(menuAdapter)
                .showDialog();
    }

    private void dispatchShareType() throws Exception {

        String type = request.getString("type");
        // Parsing happens before the switch, so a null model ends the task without showing a
        // dialog.
        shareModel = shareHelper.parseShareModel(request);
        if (shareModel == null) {
            return;
        }

        shareUrl = shareModel.getTargetUrl();

        // Any type other than "bottom" or "center" falls through to the bottom sheet.
        switch (type) {

            case "bottom":
                // 底部
                showBottomDialog();
                break;
            case "center":
                // 中心
                showCenterMenu(shareUrl);
                break;
            default:
                showBottomDialog();
        }
    }

    private void showLoading() {

        // A new dialog is created on every share, and callbackResult dismisses the most recent
        // one.
        loadingDialog = new ProgressDialog(activity, R.style.alert_dialog_center);
        loadingDialog.setProgressText("");
        loadingDialog.show();
    }

    // 执行分享
    @Override
    public void run() {

        try {

            // Created here, before any dialog or listener that uses it.
            shareHelper = new ShareHelper(activity);

            // 分享的类型：bottom, center
            dispatchShareType();

        } catch (Exception e) {
            reportException(activity, request, e);
        }
    }

    /**
     * When the package is missing, the toast with resId replaces the share. Otherwise the share is
     * queued and the loading dialog is shown.
     */
    private void shareIfInstalled(SHARE_MEDIA sharePlatform, String packageName, @StringRes int resId) {

        if (!AppUtils.isAppInstalled(packageName)) {

            ToastUtils2.showShort(activity, resId);
        } else {

            doShare(sharePlatform);

            // This runs before doShare's subscriber, because the timer emission reaches the main
            // thread only after this click handling returns. loadingDialog is therefore set by the
            // time a result dismisses it.
            showLoading();
        }
    }

    private void doShare(SHARE_MEDIA sharePlatform) {

        // A zero-second timer moves the work onto a later main-thread turn. An exception thrown
        // inside the subscriber is routed to the second callback and becomes a "faild" answer.
        Flowable.timer(0, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> {

                    String appid = shareModel.getWechatAppId();
                    String appSecret = shareModel.getWechatAppSecret();
                    // Sharing needs both the app id and the secret from the request. If either is
                    // empty, nothing is shared and the page is answered "faild".
                    if (!TextUtils.isEmpty(appid) && !TextUtils.isEmpty(appSecret)) {

                        Timber.d("wechatAppId: %s", appid);
                        // The platform credentials are set from this request each time, before the
                        // action is built.
                        PlatformConfig.setWeixin(shareModel.getWechatAppId(), shareModel.getWechatAppSecret());
                        shareHelper.createShareAction(sharePlatform, umShareListener, shareModel).share();
                    } else {
                        callbackResult(message, "faild");
                    }
                }, throwable -> callbackResult(message, "faild"));
    }

    // 友盟分享回调
    private UMShareListener umShareListener = new UMShareListener() {

        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }

        @Override
        public void onResult(SHARE_MEDIA platform) {

            // These literal strings, spelling included, are the values the page receives.
            callbackResult(message, "successed");
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable throwable) {

            callbackResult(message, "faild");
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {

            // A cancelled share is reported the same way as an error.
            callbackResult(message, "faild");
        }
    };

    // 回传分享结果
    private void callbackResult(Message message, String value) {

        // A failure while dismissing or while filling in the value is only reported. respond still
        // runs, so the page gets callbackJson either way.
        try {
            loadingDialog.dismiss();
            callbackJson.put("value", value);
        } catch (Exception e) {
            reportException(activity, callbackJson, e);
        }

        respond(callbackJson.toString());
    }

    // onclick
    private BaseRecyclerAdapter.OnItemClickListener menuListener = (holder, position) -> {

        // Positions follow the order of the resource arrays. Position 2 exists only in the
        // centered dialog.
        switch (position) {

            case 0:
                // 分享到微信
                shareIfInstalled(SHARE_MEDIA.WEIXIN, "com.tencent.mm", R.string.please_install_wechat);
                break;
            case 1:
                // 分享到朋友圈
                shareIfInstalled(SHARE_MEDIA.WEIXIN_CIRCLE, "com.tencent.mm", R.string.please_install_wechat);
                break;
            case 2:
                // 复制链接
                copyLink();
                break;
            default:
                break;
        }

        // The dialog closes after every click, whether the share started, was refused for a
        // missing app, or the link was copied.
        shareDialog.dismiss();

    };
}
