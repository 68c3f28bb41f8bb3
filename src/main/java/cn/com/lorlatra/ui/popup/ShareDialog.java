/*
 * A centred dialog that shows a QR code for a given string above a RecyclerView of items, with a
 * close button. Callers configure it through chained setters, then call showDialog. showDialog
 * sets the cancel flags, shows the dialog (which runs onCreate to inflate the views and render the
 * QR code), and then sizes the window. The QR code is a square one third of the screen width. The
 * window is the screen width minus marginDp, or 30 dp by default, on each side. The context must
 * be an Activity.
 */
package cn.com.lorlatra.ui.popup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.lorlatra.R;
import cn.com.lorlatra.helper.AppHelper;
import cn.com.lorlatra.helper.QrCodeUtil;
import cn.com.lorlatra.ui.activity.main.MainActivity;

public class ShareDialog extends Dialog implements View.OnClickListener {

    private String qrcodeContent;
    private ImageView closeButton;
    private ImageView qrcodeImage;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter adapter;
    private Context context;
    private RecyclerView shareRecycler;
    private int qrcodeHeight;
    private int qrcodeWidth;

    private double marginDp;//dialog左右边距(dp)，为0时使用defaultMargin

    /**
     * Both flags default to false, so unless the setters are called, neither an outside touch nor
     * Back cancels the dialog.
     */
    private boolean cancelOnTouchOutside, cancelableOnBack;
    private int animStyle;
    private double defaultMargin = 30;
    private int defaultAnimStyle = R.style.center_dialog_animation; //默认动画
    private int verticalOffset;//dialog的垂直偏移
    /**
     * A value of 0 is passed to Dialog, which then uses the context's default dialog theme.
     */
    private final int themeResId;

    public ShareDialog(Context context) {
        this(context, 0);
    }

    public ShareDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        this.themeResId = themeResId;
    }

    private void initScreenSize() {
        //获取屏幕的宽度值
        DisplayMetrics metrics = new DisplayMetrics();
        // The context must be an Activity, or this cast throws ClassCastException.
        Activity activity = (Activity) context;
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // On a 1080 px wide screen, the QR code is 360 × 360 px.
        qrcodeHeight = metrics.widthPixels / 3;
        qrcodeWidth = qrcodeHeight;
    }

    private void initViews() {
        closeButton = findViewById(R.id.lawson_dialog_close);
        qrcodeImage = findViewById(R.id.lawson_qrcode);
        shareRecycler = findViewById(R.id.lawson_share_recyclerview);

        closeButton.setOnClickListener(this);
        // The default grid has one column per item, so all items sit in one row. The adapter must
        // therefore be set before the dialog is created, and an empty adapter gives a span count
        // of 0, which GridLayoutManager rejects.
        RecyclerView.LayoutManager manager = layoutManager != null ? layoutManager :
                new GridLayoutManager(context, adapter.getItemCount());
        shareRecycler.setLayoutManager(manager);
        shareRecycler.setAdapter(adapter);

        //生成二维码
        generateQrCode();
    }

    @Override
    public void onClick(View v) {
        int resId = v.getId();
        if (resId != R.id.lawson_dialog_close) {

        }
        // Every click on a view using this listener dismisses the dialog.
        dismiss();
    }

    private void generateQrCode() {
        initScreenSize();

        // If no bitmap comes back, the image view keeps its layout default.
        Bitmap bitmap = QrCodeUtil.createQrCode(qrcodeContent, qrcodeWidth, qrcodeHeight, null);
        if (bitmap != null) {
            qrcodeImage.setImageBitmap(bitmap);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lawson_app_share_dialog);
        // onCreate runs on the first show, so setAdapter and setQrcodeContent must be called
        // before showDialog.
        initViews();
    }

    public ShareDialog setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        return this;
    }

    public ShareDialog setAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
        return this;
    }

    public ShareDialog setBackCancelable(boolean cancelableOnBack){
        this.cancelableOnBack = cancelableOnBack;
        return this;
    }

    private void updateWindow(){
        Window window = getWindow();
        window.setGravity(Gravity.CENTER); //设置dialog的位置
        // An animStyle of 0 means none was set, so the centre animation is used.
        window.setWindowAnimations(animStyle != 0 ? animStyle:defaultAnimStyle); //设置窗口的动画

        WindowManager.LayoutParams layoutParams = window.getAttributes();
        DisplayMetrics metrics = AppHelper.getDisplayMetrics(((Activity) context));
        float density = metrics.density;
        int deviceWidth = metrics.widthPixels;
        double margin = marginDp != 0d ? marginDp : defaultMargin;
        // With a 1080 px screen, a density of 3 and the 30 dp default, the width is 1080 - 180 =
        // 900 px.
        layoutParams.width = deviceWidth - (int) (margin * 2 * density);
        // With CENTER gravity, y shifts the dialog vertically from the centre position.
        layoutParams.y = verticalOffset;
        window.setAttributes(layoutParams);
    }

    public ShareDialog setMarginDp(double marginDp){
        this.marginDp = marginDp;
        return this;
    }

    public ShareDialog setTouchOutsideCancelable(boolean cancelable){
        this.cancelOnTouchOutside = cancelable;
        return this;
    }

    public ShareDialog setVerticalOffset(int offset){
        this.verticalOffset = offset;
        return this;
    }

    public ShareDialog setQrcodeContent(String content) {
        this.qrcodeContent = content;
        return this;
    }

    public ShareDialog setAnimStyle(int anim) {
        this.animStyle = anim;
        return this;
    }

    public void showDialog(){
        setCanceledOnTouchOutside(cancelOnTouchOutside);
        setCancelable(cancelableOnBack);
        show();
        // Called after show(), so onCreate has already run when gravity, animation, width and
        // offset are written to the window.
        updateWindow();
    }


}
