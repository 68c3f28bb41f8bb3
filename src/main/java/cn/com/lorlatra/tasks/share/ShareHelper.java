/*
 * Builds the pieces of a share flow from request data. It turns parallel icon and text resource
 * arrays into a clickable grid adapter, unwraps the "content" object of a JSON request into an
 * AppShareModel, and turns that model into a Umeng ShareAction for one platform. ShareTask calls
 * parseShareModel first, createMenu for its dialog, and createShareAction once an entry is picked.
 * The activity given at construction is used by all three.
 */
package cn.com.lorlatra.tasks.share;

import android.text.TextUtils;

import cn.com.pgy.bases.BaseActivity;
import cn.com.lorlatra.R;
import cn.com.lorlatra.ui.recycler.BaseRecyclerAdapter;
import cn.com.lorlatra.ui.recycler.ViewHolder;
import cn.com.lorlatra.model.AppShareModel;
import cn.com.lorlatra.model.ShareMenuModel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.util.ArrayList;
import java.util.List;
import timber.log.Timber;

// 分享帮助器
class ShareHelper {
    /**
     * Serves as the context for the adapter, the UMImage thumbnails and the ShareAction.
     */
    private BaseActivity activity;

    /**
     * View ids inside dialog_share_rec_item that each menu row's icon and label are bound to.
     */
    private int shareIconId;
    private int shareTextId;

    ShareHelper(BaseActivity activity) {

        this.shareIconId = R.id.share_iv;
        this.shareTextId = R.id.share_tv;

        this.activity = activity;
    }

    // 分享菜单
    BaseRecyclerAdapter<ShareMenuModel> createMenu(int[] iconResIds, int[] textResIds, BaseRecyclerAdapter.OnItemClickListener menuListener) {

        // Entries are paired by index, so textResIds must hold at least as many items as
        // iconResIds. List order is the position that is later handed to the click listener.
        List<ShareMenuModel> models = new ArrayList<>(iconResIds.length);
        for (int i = 0; i < iconResIds.length; i++) {

            ShareMenuModel model = new ShareMenuModel();
            model.setShareIcon(iconResIds[i]);
            model.setShareText(textResIds[i]);
            models.add(model);
        }

        BaseRecyclerAdapter<ShareMenuModel> adapter = new BaseRecyclerAdapter<ShareMenuModel>(models, activity, R.layout.dialog_share_rec_item) {
            @Override
            public void convert(ViewHolder holder, ShareMenuModel item) {

                holder.setImageRes(shareIconId, item.getShareIcon())
                        .setTextRes(shareTextId, item.getShareText());
            }
        };

        adapter.setOnItemClickListener(menuListener);

        return adapter;
    }

    // 友盟配置
    ShareAction createShareAction(SHARE_MEDIA platform, UMShareListener shareListener, AppShareModel shareModel) {

        // 友盟分享
        String url = shareModel.getTargetUrl();
        if (!url.startsWith("http")) {
            url = "http://" + url;
        }

        UMWeb web = new UMWeb(url);

        if (!TextUtils.isEmpty(shareModel.getText())) {
            web.setTitle(shareModel.getText());
        }

        if (!TextUtils.isEmpty(shareModel.getImage())) {
            // The thumbnail has three sources. The literal "weixin_coupon" picks a bundled
            // drawable, any other non-empty text is passed to UMImage as a string, and an empty or
            // null image falls back to the app logo.
            if ("weixin_coupon".equals(shareModel.getImage())) {
                web.setThumb(new UMImage(activity, R.drawable.wechat_redpck));
            } else {
                web.setThumb(new UMImage(activity, shareModel.getImage()));
            }
        } else {
            web.setThumb(new UMImage(activity, R.mipmap.applogo));
        }

        if (!TextUtils.isEmpty(shareModel.getDescription())) {
            web.setDescription(shareModel.getDescription());
        }

        ShareAction shareAction = new ShareAction(activity);

        shareAction.withMedia(web);
        shareAction.setPlatform(platform);
        shareAction.setCallback(shareListener);

        return shareAction;
    }

    // 解析分享数据
    AppShareModel parseShareModel(JSONObject jsonObject) {

        // The share fields sit under a nested "content" object. It is serialized back to text and
        // parsed with fastjson, which maps its keys onto AppShareModel's properties by name.
        JSONObject json  = jsonObject.getJSONObject("content");
        Timber.d("getContent/jsonObject: %s", json.toJSONString());
        AppShareModel shareModel = JSON.parseObject(json.toJSONString(), AppShareModel.class);
        Timber.d("getContent/shareModel: %s", shareModel.toString());
        return shareModel;
    }
}
