/*
 * Shows a full-screen member-card dialog with level, points and coupon figures, a barcode, two
 * payment-app entries and an ad banner. Callers set values through the setters before showPopup.
 * The first show runs onCreate, which binds views, sets up the banner, loads ads and draws the
 * values once, so later setter calls change nothing on screen except updateBarcode. Ads come from
 * the cached card ad or from an AdManager fetch that calls back onAdFetched. Banner slide changes
 * and clicks report stats once per position, and tapping the barcode toggles an enlarged, rotated
 * copy with raised screen brightness.
 */
package cn.com.lorlatra.ui.popup;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import cn.com.lorlatra.R;
import cn.com.lorlatra.api.AdManager;
import cn.com.lorlatra.api.BannerStatsApi;
import cn.com.lorlatra.api.PageLogUploader;
import cn.com.lorlatra.api.banner.BannerLogBean;
import cn.com.lorlatra.db.dbmodel.AdDbModel;
import cn.com.lorlatra.helper.AppHelper;
import cn.com.lorlatra.helper.QrCodeUtil;
import cn.com.lorlatra.helper.ScreenBrightnessKt;
import cn.com.lorlatra.helper.ToastUtils2;
import cn.com.lorlatra.helper.WebBrowserIntents;
import cn.com.lorlatra.imageloader.GlideImageLoader;
import cn.com.lorlatra.model.NewAdModel;
import cn.com.lorlatra.openapi.WeChatPayHelper;
import cn.com.lorlatra.view.BannerLayout;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;
import timber.log.Timber;

public class PayPopupDialog extends Dialog implements AdManager.OnAdFetchedListener,
        View.OnClickListener, BannerLayout.OnBannerItemStatusChangeListener {
    /**
     * Length in milliseconds of the enlarged-barcode entrance; setDuration on the set applies it
     * to all five animators in animateBarcodeEntrance.
     */
    private final static int animationDurationMs = 300;

    public static final int refreshIntervalMs = 1 * 60 * 1000;

    //banner点击时，广播action
    public final static String jumpActionName = "AD_JUMP_ACTION";

    //banner广播key
    public final static String jumpKeyName = "AD_JUMP_KEY";

    /**
     * Default level icon until setLevelDrawableRes is called; refreshView draws whatever value is
     * set when onCreate runs.
     */
    private int levelDrawableRes = R.drawable.user_level_copper;

    private String userLevelTitle = "";

    private String pointsLabel = "";

    /**
     * An empty value makes refreshView hide the upgrade text view.
     */
    private String upgradeText = "";

    private int participatePoints = 0;

    private int myCreditsValue = 0;

    private int activeCouponCount = 0;

    /**
     * Always shown as the card number text, and encoded into the barcode whenever hasBarcode is
     * false.
     */
    private String cardNumber;

    /**
     * Encoded into the barcode only when the dynamic code flag is on and this is non-empty;
     * updateBarcode replaces it after the dialog is shown.
     */
    private String barcodeContent;

    /**
     * Cast to Activity for brightness, the display size, the store launch and the pay helper, so
     * the dialog must be built with an Activity.
     */
    private Context context;

    private TextView headBg;

    private ImageView userLevelIcon;

    private TextView userLevelText;

    private TextView userUpgrade;

    private TextView bodyBg;

    private TextView participatePoint;

    private TextView participatePointAmounts;

    private TextView myCredits;

    private TextView myCreditsAmounts;

    private TextView activeCoupon;

    private TextView activeCouponAmounts;

    private ImageView userBarCode;

    private TextView userCardText;

    private TextView userCardNo;

    private ConstraintLayout aliPayLayout;

    private ImageView aliPayIcon;

    private TextView aliPayText;

    private ConstraintLayout wechatPayLayout;

    private ImageView wechatPayIcon;

    private TextView wechatPayText;

    private CardView bannerContainer;

    private BannerLayout bannerLayout;

    private ImageView closeButton;

    /*
     * 放大条形码后的整体布局
     */
    private FrameLayout barcodeBiggerLayout;

    /**
     * Built lazily on the first barcode tap and added to barcodeBiggerLayout; until then
     * setBiggerBarcode skips it.
     */
    private ImageView barcodeBiggerImage;

    /**
     * Tracks whether brightness was raised for the enlarged barcode; toggleBarcodeEnlarge flips it
     * on every open and close tap.
     */
    private boolean barcodeEnlarged = false;

    /*
     * 进度条View是否已经被隐藏
     */
    private boolean progressBarHidden = false;

    // 放大条形码时动画
    private AnimatorSet animatorSet;

    /**
     * Null until loadBannerAds gets a cached ad; banner callbacks do nothing while it is null, and
     * its getAdModels list is indexed by banner position.
     */
    private NewAdModel adModel;

    /**
     * Positions already reported, shared by display and click events, so each position sends one
     * stat in the dialog's lifetime and a click on a slide whose display was reported sends
     * nothing.
     */
    private List<Integer> reportedPositions;

    /**
     * Delegates to the themed constructor with pay_popup_style.
     */
    public PayPopupDialog(@NonNull Context context) {
        this(context, R.style.pay_popup_style);
        this.context = context;
        reportedPositions = new ArrayList<>(3);
    }

    /**
     * When true and the network is fast enough, loadAds shows a placeholder and fetches ads
     * instead of reading the cached card ad; set it before the first show.
     */
    private boolean adLoadPending;

    public void setAdLoadPending(boolean loadPending) {
        this.adLoadPending = loadPending;
    }

    public PayPopupDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        this.context = context;
        reportedPositions = new ArrayList<>(3);
    }

    protected PayPopupDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = context;
        reportedPositions = new ArrayList<>(3);
    }

    /**
     * Must run right after setContentView in onCreate, since setupBanner, loadAds and refreshView
     * all read these fields. Only the barcode, its overlay and the close button get listeners
     * here; the pay rows get theirs in bindPayClicks.
     */
    private void bindViews() {
        headBg = findViewById(R.id.pay_popup_head_bg);
        userLevelIcon = findViewById(R.id.user_level_icon);
        userLevelText = findViewById(R.id.user_level_text);
        userUpgrade = findViewById(R.id.user_upgrade);
        bodyBg = findViewById(R.id.pay_popup_body_bg);
        participatePoint = findViewById(R.id.participate_point);
        participatePointAmounts = findViewById(R.id.participate_point_amounts);
        myCredits = findViewById(R.id.my_credits);
        myCreditsAmounts = findViewById(R.id.my_credits_amounts);
        activeCoupon = findViewById(R.id.active_coupon);
        activeCouponAmounts = findViewById(R.id.active_coupon_amounts);
        userBarCode = findViewById(R.id.user_bar_code);
        userCardText = findViewById(R.id.user_card_text);
        userCardNo = findViewById(R.id.user_card_no);
        aliPayLayout = findViewById(R.id.ali_pay_layout);
        aliPayIcon = findViewById(R.id.ali_pay_icon);
        aliPayText = findViewById(R.id.ali_pay_text);
        wechatPayLayout = findViewById(R.id.wechat_pay_layout);
        wechatPayIcon = findViewById(R.id.wechat_pay_icon);
        wechatPayText = findViewById(R.id.wechat_pay_text);
        bannerContainer = findViewById(R.id.pay_popup_banner_container);
        bannerLayout = findViewById(R.id.pay_popup_banner);
        closeButton = findViewById(R.id.popup_close_btn);
        //放大条形码图片
        barcodeBiggerLayout = findViewById(R.id.user_barcode_bigger_layout);

        barcodeBiggerLayout.setOnClickListener(this);
        userBarCode.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    /**
     * True only when the dynamic code feature is enabled and barcodeContent is non-null and
     * non-empty; otherwise the barcode falls back to the card number.
     */
    private boolean hasBarcode() {
        return AppHelper.isDynamicCodeEnabled() &&
                !TextUtils.isEmpty(barcodeContent);
    }

    private void checkBarcode() {
        hasBarcode();
    }

    /**
     * Draws at the larger scale; if the bitmap is null or the enlarged view was never built, the
     * enlarged image keeps its old content.
     */
    private void setBiggerBarcode(String barcodeContent) {
        Bitmap bitmap = createBarcodeBitmap(barcodeContent, true);
        if (bitmap != null) {
            if (barcodeBiggerImage != null) {
                barcodeBiggerImage.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Reads the cached card ad; with at least one image URL the banner shows those URLs, otherwise
     * it shows one placeholder image. Also runs as the AdManager callback, so the cached ad is
     * read again after a fetch.
     */
    private void loadBannerAds() {
        adModel = AppHelper.loadCardAd();
        if (adModel != null && adModel.getAdImgUrls().size() > 0) {
            Timber.d("示例商店会员卡页面广告数：%s", adModel.getAdImgUrls().size());

            bannerLayout.setViewUrls(adModel.getAdImgUrls());
        } else {
            ImageView imageView = AppHelper.createPlaceholderImage(context);
            List<View> adViewList = new ArrayList<>();
            adViewList.add(imageView);
            bannerLayout.setViews(adViewList);
        }
    }

    /**
     * 刷新View
     */
    private void refreshView() {
        // Runs once from onCreate after bindViews, so values set after the first show are not
        // drawn here.
        userLevelIcon.setImageResource(levelDrawableRes);
        userLevelText.setText(userLevelTitle);
        // The view is only hidden here, never made visible again; a non-empty text leaves its
        // visibility as it is.
        if (TextUtils.isEmpty(upgradeText)) {
            userUpgrade.setVisibility(View.GONE);
        } else {
            userUpgrade.setText(upgradeText);
        }
        checkBarcode();
        participatePointAmounts.setText(String.valueOf(participatePoints));
        myCreditsAmounts.setText(String.valueOf(myCreditsValue));
        activeCouponAmounts.setText(String.valueOf(activeCouponCount));

        // Example: with the flag on and content "123" the barcode encodes "123"; with empty
        // content it encodes the card number. The text under it shows the card number in both
        // branches.
        if (hasBarcode()) {
            showBarcode(barcodeContent);
            displayCardNumber(cardNumber);
        } else {
            showBarcode(cardNumber);
            displayCardNumber(cardNumber);
        }
        bindPayClicks(true);
    }

    private String logoUrl;

    /**
     * 设置logo图片地址
     */
    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    /**
     * 设置广告轮循组件
     */
    private void setupBanner() {
        // Registering the listener lets onItemChanged and onItemClick drive the stats and
        // redirects.
        bannerLayout.setImageLoader(new GlideImageLoader());
        bannerLayout.setOnBannerItemStatusChangeListener(this);

        //加载logo
        RequestOptions requestOptions = new RequestOptions()
                .placeholder(R.drawable.btn_close)
                .error(R.drawable.btn_close)
                .priority(Priority.HIGH);

        // The close button image is loaded from logoUrl at high priority; btn_close is shown while
        // loading and when the load fails, so a null logoUrl also leaves btn_close.
        Glide.with(context)
                .load(logoUrl)
                .apply(requestOptions)
                .into(closeButton);
    }

    /**
     * 网络为2G、未知或无网络时直接加载已有广告，否则按需拉取广告
     */
    private void loadAds() {
        // Any type other than 2G, unknown or none counts as fast enough to fetch.
        NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType();
        if (networkType != NetworkUtils.NetworkType.NETWORK_2G
                && networkType != NetworkUtils.NetworkType.NETWORK_UNKNOWN
                && networkType != NetworkUtils.NetworkType.NETWORK_NO) {
            if (adLoadPending) {
                List<View> adViewList = new ArrayList<>();
                adViewList.add(AppHelper.createPlaceholderImage(context));
                bannerLayout.setViews(adViewList);
                // The listener is registered before fetchAds so a completed fetch calls
                // onAdFetched, which swaps the placeholder for the cached card ad.
                AdManager.Companion.getInstance().setAdFetchedListener(this);
                AdManager.Companion.getInstance().fetchAds();
            } else {
                loadBannerAds();
            }
        } else {
            loadBannerAds();
        }
    }

    @Override
    public void onClick(View v) {
        // The barcode tap order matters: the overlay is made visible at alpha 0, the enlarged
        // image is built and animated in, then brightness is raised.
        switch (v.getId()) {
            case R.id.user_bar_code:
                showBigBarcodeLayout();
                showBarcodeEnlarged();
                toggleBarcodeEnlarge();
                break;
            case R.id.user_barcode_bigger_layout:
                hideBigBarcode();
                toggleBarcodeEnlarge();
                break;
            case R.id.ali_pay_layout:
                // Opens the payment app through the fixed URI scheme when installed, otherwise
                // sends the user to the store.
                openApp("com.eg.android.AlipayGphone",
                        R.string.plz_install_ali,
                        "alipayqr://platformapi/startapp?saId=20000056");
                break;
            case R.id.wechat_pay_layout:
                // When the helper returns false, the app is opened by its launch intent because
                // the scheme passed is empty.
                if (!WeChatPayHelper.Companion.pay((Activity) context)) {
                    openApp("com.tencent.mm", R.string.plz_install_weixin, "");
                }
                break;
            case R.id.popup_close_btn:
                // Brightness is restored here because dismiss does not go through the cancel
                // listener set in showPopup.
                this.dismiss();

                //恢复屏幕亮度
                ScreenBrightnessKt.setScreenBrightness((Activity) context, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //全屏显示
        if (getWindow() != null) {
            // SYSTEM_UI_FLAG_FULLSCREEN from API 16 on, the window flag before it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            } else {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Content is sized to the full pixel width and height of the Activity's default display.
        View layout = LayoutInflater.from(context).inflate(R.layout.lawson_paypopup_layout, null);
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        Timber.d("layoutParams///: %s", height);
        setContentView(layout, new ViewGroup.LayoutParams(width, height));

        bindViews();
        setupBanner();
        loadAds();
        refreshView();
    }

    /**
     * Same content choice as refreshView, drawn at the larger scale for the enlarged view.
     */
    private Bitmap getBarcodeBitmap() {
        if (hasBarcode()) {
            return createBarcodeBitmap(barcodeContent, true);
        } else {
            return createBarcodeBitmap(cardNumber, true);
        }
    }

    private void displayCardNumber(String cardNo) {
        userCardNo.setText(cardNo);
    }

    /**
     * Sets the bitmap as the view's background, not its image; a null bitmap leaves the previous
     * background.
     */
    private void showBarcode(String barcodeContent) {
        Bitmap bitmap = createBarcodeBitmap(barcodeContent, false);
        if (bitmap != null) {
            userBarCode.setBackground(new BitmapDrawable(context.getResources(), bitmap));
        }
    }

    /**
     * Ignores slide changes until an ad model exists, so a placeholder banner with no cached ad
     * reports nothing.
     */
    @Override
    public void onItemChanged(int position) {
        if (adModel == null) {
            return;
        }

        reportAdDisplayed(position);
    }

    @Override
    public void onItemClick(String tag, int position) {
        Timber.d("position: %s", position);
        if (adModel != null) {
            // Clicks do nothing until setViewVisibility has hidden the progress bar. An empty
            // redirect URL returns before dismissing or reporting; any redirect type other than 0,
            // 1 or 2 navigates nowhere but still dismisses and reports the click.
            if (progressBarHidden) {
                AdDbModel adInfo = adModel.getAdModels().get(position);
                String redirectUrl = adInfo.getRedirectUrl();
                Timber.d("redirectUrl: %s", redirectUrl);
                if (TextUtils.isEmpty(redirectUrl)) {
                    return;
                }

                int redirectType = adInfo.getRedirectType();
                Intent intent;
                switch (redirectType) {
                    // Type 0 stays in the app by broadcasting the URL; types 1 and 2 start an
                    // activity from the dialog's context.
                    case 0:
                        //内部跳转
                        sendJumpBroadcast(redirectUrl);
                        break;
                    case 1:
                        intent = WebBrowserIntents.createIntent(context, "", redirectUrl);
                        context.startActivity(intent);
                        break;
                    case 2:
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl));
                        context.startActivity(intent);
                        break;
                }
                this.dismiss();

                reportAdClicked(position);
            }
        }
    }

    /**
     * Called by AdManager after fetchAds; reloads the banner from AppHelper.loadCardAd, replacing
     * the placeholder.
     */
    @Override
    public void onAdFetched() {
        loadBannerAds();
    }

    /**
     * 绑定支付按钮点击事件
     */
    private void bindPayClicks(boolean isBinding) {
        aliPayLayout.setOnClickListener(this);
        wechatPayLayout.setOnClickListener(this);
    }

    /**
     * Back cancels the dialog, outside taps do not, and a cancel restores the screen brightness
     * as the close button does. Gravity is applied after show().
     */
    public void showPopup() {
        setCanceledOnTouchOutside(false);
        setCancelable(true);
        setOnCancelListener(dialog -> ScreenBrightnessKt.setScreenBrightness((Activity) context, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE));
        show();
        applyWindowGravity();
        // Uploads a page view on every showPopup call, not only the first.
        reportCenterAppView();
    }

    /**
     * 设置弹窗位置
     */
    private void applyWindowGravity() {
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
            window.setAttributes(window.getAttributes());
        }
    }

    /**
     * 会员卡编号
     */
    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setPointsLabel(String pointsLabel) {
        this.pointsLabel = pointsLabel;
    }

    /**
     * 用户等级描述
     */
    public void setUserLevelTitle(String userLevelTitle) {
        this.userLevelTitle = userLevelTitle;
    }

    /**
     * 会员升级描述
     */
    public void setUpgradeText(String upgradeText) {
        this.upgradeText = upgradeText;
    }

    /**
     * 参与积分
     */
    public void setParticipatePoints(int participatePoints) {
        this.participatePoints = participatePoints;
    }

    /**
     * 优惠券个数
     */
    public void setActiveCouponCount(int activeCouponCount) {
        this.activeCouponCount = activeCouponCount;
    }

    /**
     * 会员等级对应的图标
     */
    public void setLevelDrawableRes(int iconDrawableRes) {
        this.levelDrawableRes = iconDrawableRes;
    }

    /**
     * 积分余额
     */
    public void setMyCreditsValue(int myCreditsValue) {
        this.myCreditsValue = myCreditsValue;
    }

    /**
     * 支付条形码
     */
    public void setBarcodeContent(String barcodeContent) {
        this.barcodeContent = barcodeContent;
    }

    /**
     * 元素显示或者隐藏
     */
    public void setViewVisibility(int viewId, int visibility) {
        // A view that is not found is skipped, but the progress bar flag is still checked.
        View view = findViewById(viewId);
        if (view != null) {
            view.setVisibility(visibility);
        }

        // Hiding the progress bar with GONE unlocks banner clicks for the rest of the dialog's
        // life; no other call clears the flag.
        if (viewId == R.id.pay_popup_progress_bar) {
            if (visibility == View.GONE) {
                progressBarHidden = true;
            }
        }
    }

    /**
     * Raises brightness to 0.8 on open and hands it back to the system on close, then flips the
     * flag; both barcode branches of onClick call it, so the flag alternates with each open and
     * close.
     */
    private void toggleBarcodeEnlarge() {
        if (!barcodeEnlarged) {
            ScreenBrightnessKt.setScreenBrightness((Activity) context, 0.8F);
        } else {
            ScreenBrightnessKt.setScreenBrightness((Activity) context, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
        }
        barcodeEnlarged = !barcodeEnlarged;
    }

    private void showBarcodeEnlarged() {
        Bitmap barcodeBitmap = getBarcodeBitmap();
        if (barcodeBiggerImage != null) {
            alignBarcodeView(barcodeBiggerImage);
            setBitmapToBigImage(barcodeBitmap);
            animateBarcodeEntrance(barcodeBitmap == null ? 0 : barcodeBitmap.getHeight());
        } else {
            // Example on a 1080x1920 screen: the enlarged view is (int)(1080*0.696)=751 by
            // (int)(1920*0.1139)=218 pixels, built once and reused on later taps.
            double widthOfScreen = ScreenUtils.getScreenWidth();
            double heightOfScreen = ScreenUtils.getScreenHeight();
            barcodeBiggerImage = new ImageView(context);
            barcodeBiggerImage.setLayoutParams(new FrameLayout.LayoutParams((int) (widthOfScreen * 0.696),
                    (int) (heightOfScreen * 0.1139)));

            alignBarcodeView(barcodeBiggerImage);

            // Added once here, so later taps only realign and refill the same view.
            barcodeBiggerLayout.addView(barcodeBiggerImage);
            setBitmapToBigImage(barcodeBitmap);

            animateBarcodeEntrance(barcodeBitmap == null ? 0 : barcodeBitmap.getHeight());
        }
    }

    /**
     * Scales the image from 1 to 2 on both axes, rotates it 90 degrees and fades it and the
     * overlay from 0 to 1, all together; the same AnimatorSet object is kept across taps.
     */
    private void animateBarcodeEntrance(int barcodeHeight) {
        if (animatorSet == null) {
            animatorSet = new AnimatorSet();
        }

        ObjectAnimator layoutFadeIn = ObjectAnimator
                .ofFloat(barcodeBiggerLayout, "alpha", 0f, 1f);

        //从小到大
        ObjectAnimator imageFadeIn = ObjectAnimator.ofFloat(barcodeBiggerImage, "alpha", 0f, 1f);
        // Example on a 1080x1920 screen: the 751 pixel wide view doubled to 1502 and turned 90
        // degrees runs along the 1920 pixel height.
        ObjectAnimator rotate = ObjectAnimator.ofFloat(barcodeBiggerImage, "rotation", 0f, 90f);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(barcodeBiggerImage, "scaleX", 1f, 2f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(barcodeBiggerImage, "scaleY", 1f, 2f);

        animatorSet.play(scaleX)
                .with(scaleY)
                .with(rotate)
                .with(imageFadeIn)
                .with(layoutFadeIn);

        animatorSet.setDuration(animationDurationMs);
        animatorSet.start();
    }

    /**
     * Alpha 0 matches the starting value of the next entrance fade.
     */
    private void hideBigBarcode() {
        barcodeBiggerLayout.setAlpha(0);
        barcodeBiggerLayout.setVisibility(View.GONE);
    }

    private void showBigBarcodeLayout() {
        barcodeBiggerLayout.setAlpha(0);
        barcodeBiggerLayout.setVisibility(View.VISIBLE);
    }


    /**
     * 设置放大图的位置与小图一致
     */
    private void alignBarcodeView(ImageView imageView) {
        // Copies the small barcode's position so the enlarged view starts where the small one sits
        // before it scales and rotates.
        float x = userBarCode.getX();
        float y = userBarCode.getY();
        imageView.setX(x);
        imageView.setY(y);
    }

    /**
     * Example on a 1080x1920 screen: width (int)(1080*0.71F)=766, height (int)(1920*0.1139)=218;
     * biggerScale is passed on to QrCodeUtil, and String.valueOf turns a null content into the
     * text "null".
     */
    private Bitmap createBarcodeBitmap(String barcodeContent, boolean biggerScale) {
        int barcodeWidth = (int) (ScreenUtils.getScreenWidth() * 0.71F);
        double heightOfScreen = ScreenUtils.getScreenHeight();

        return QrCodeUtil.createBarCode(context,
                String.valueOf(barcodeContent),
                barcodeWidth,
                (int) (heightOfScreen * 0.1139),
                biggerScale);
    }

    private void setBitmapToBigImage(Bitmap bitmap) {
        barcodeBiggerImage.setImageBitmap(bitmap);
    }

    private void onPlaceholderEvent(final int position, final int total, String itemId) {
    }

    //上报页面访问埋点
    private void reportCenterAppView() {
        PageLogUploader.Companion.getInstance().upload("#centerApp");
    }

    private void reportAdClicked(int position) {
        reportAdEvent(position, "1");
    }

    private void reportAdDisplayed(int position) {
        reportAdEvent(position, "0");
    }

    /**
     * A position already in the list returns early; it is recorded before the upload call, so it
     * is never sent again.
     */
    private void reportAdEvent(int position, String stats) {
        if (reportedPositions.contains(position)) {
            return;
        }

        reportedPositions.add(position);
        BannerLogBean bannerLogBean = buildAdRequest(position, stats);
        BannerStatsApi.Companion.getInstance().uploadBannerLog(bannerLogBean);
    }

    @NonNull
    private BannerLogBean buildAdRequest(int position, String stats) {
        // The position must be a valid index into getAdModels(). The redirect URL is sent as the
        // route.
        AdDbModel ad = adModel.getAdModels().get(position);
        // stats is "0" for a displayed slide and "1" for a clicked one.
        String bid = String.valueOf(ad.getId());
        String bstyle = String.valueOf(ad.getBannerType());
        String route = ad.getRedirectUrl();
        return new BannerLogBean(bid, bstyle, stats, route);
    }

    //发送广告跳转广播
    private void sendJumpBroadcast(String target) {
        // Implicit broadcast with no package or component set.
        Intent intent = new Intent();
        intent.setAction(jumpActionName);
        intent.putExtra(jumpKeyName, target);
        context.sendBroadcast(intent);
    }

    private void openApp(String pkgName, @StringRes int errorMessageId, String scheme) {
        try {
            // Installed apps open by launch intent when the scheme is empty and by ACTION_VIEW on
            // the scheme otherwise; a missing app opens the store page for pkgName and shows the
            // given message.
            if (AppUtils.isAppInstalled(pkgName)) {
                if (TextUtils.isEmpty(scheme)) {
                    Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
                    context.startActivity(intent);
                }
            } else {
                AppHelper.openAppStore((Activity) context, String.format("market://details?id=%s", pkgName));

                ToastUtils2.showShort(context, errorMessageId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Needs the views bound by onCreate. Redraws the small barcode from the given value without
     * the hasBarcode check, refreshes the enlarged one if it exists and reshows the card number.
     */
    public void updateBarcode(String barcode) {
        barcodeContent = barcode;
        showBarcode(barcode);
        setBiggerBarcode(barcode);
        displayCardNumber(cardNumber);
    }

    private int getColorRes(@ColorRes int colorResId) {
        // Resolves through getContext(), the dialog's themed context, not the stored context
        // field.
        return getContext().getResources().getColor(colorResId);
    }

    public void onPlaceholderCount(final int count) {
    }

    public void onPlaceholderIndex(int index) {

    }

    public void onPlaceholderFlag(boolean flag) {
    }
}
