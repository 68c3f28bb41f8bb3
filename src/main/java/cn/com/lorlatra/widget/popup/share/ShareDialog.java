/*
 * Shows a share dialog either centred with a QR code or anchored to the bottom with a title, and
 * in both cases lists share targets in a RecyclerView. Builder setters fill one ShareParams
 * object, build hands it to the dialog, and showDialog shows the dialog and then places and sizes
 * its window. Showing triggers onCreate, which binds the layout views into the ShareDialogHolder
 * made in the constructor and configures them from the same params, so params must be set before
 * show is called.
 */
package cn.com.lorlatra.widget.popup.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.lorlatra.R;
import cn.com.lorlatra.ui.recycler.BaseRecyclerAdapter;
import cn.com.lorlatra.helper.QrCodeUtil;
import cn.com.lorlatra.helper.WebBrowserIntents;
import cn.com.lorlatra.model.AppShareModel;
import cn.com.lorlatra.ui.activity.main.MainActivity;

public class ShareDialog extends Dialog implements View.OnClickListener {

    /**
     * Each setter returns the builder for chaining; every dialog built from one builder gets the
     * same params object, so dialogs built twice share that state.
     */
    public static class Builder {
        private int themeRes;
        private ShareDialogHolder.ShareParams params;

        public Builder(Context context, @StyleRes int themeRes) {
            this.themeRes = themeRes;
            params = new ShareDialogHolder.ShareParams(context);
        }

        public Builder setCancelable(boolean cancelable) {
            params.cancelable = cancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            params.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public Builder setWindowAnimation(@StyleRes int windowAnimation) {
            params.windowAnimation = windowAnimation;
            return this;
        }

        public Builder setShareModel(AppShareModel shareModel) {
            params.shareModel = shareModel;
            return this;
        }

        public Builder setTitle(int resId) {
            params.titleRes = resId;
            return this;
        }

        public Builder setQrContent(String qrContent) {
            params.qrContent = qrContent;
            return this;
        }

        /**
         * Gravity, animation and width are applied after show, once onCreate has created the
         * dialog's content.
         */
        public ShareDialog showDialog() {
            ShareDialog dialog = build();
            dialog.show();

            dialog.applyWindowParams(params);

            return dialog;
        }

        public Builder setAdapter(BaseRecyclerAdapter adapter) {
            params.adapter = adapter;
            return this;
        }

        public Builder setItemDecoration(RecyclerView.ItemDecoration decoration) {
            params.itemDecoration = decoration;
            return this;
        }

        public Builder setLayoutManager(RecyclerView.LayoutManager manager) {
            params.layoutManager = manager;
            return this;
        }

        public Builder setMargin(double margin) {
            params.margin = margin;
            return this;
        }

        public Builder setType(int type) {
            params.type = type;
            return this;
        }


        public ShareDialog build() {

            // The builder's context becomes the dialog's and the holder's context;
            // getScreenMetrics casts it to Activity and applyImageSize casts it to MainActivity,
            // so it must be one.
            ShareDialog dialog = new ShareDialog(params.context, themeRes);
            dialog.setCanceledOnTouchOutside(params.canceledOnTouchOutside);
            dialog.setCancelable(params.cancelable);
            dialog.params = params;
            return dialog;
        }


        /**
         * These values select the layout in applyWindowParams and applyDialogType; any other type
         * gets no gravity, no animation and no type-specific view setup, only the list.
         */
        public static final int TYPE_CENTER = 0;
        public static final int TYPE_BOTTOM = 1;


    }

    protected ShareDialog(@NonNull Context context) {
        this(context, 0);
    }

    protected ShareDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        // The holder keeps the context, this dialog and its window for later view binding and
        // window changes.
        viewHolder = new ShareDialogHolder(context, this, getWindow());
    }

    private ShareDialogHolder viewHolder;
    private ShareDialogHolder.ShareParams params;

    protected ShareDialog(@NonNull Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    private DisplayMetrics getScreenMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        // The holder's context is cast to Activity to reach its WindowManager and read the default
        // display's size.
        Activity activity = (Activity) viewHolder.context;
        WindowManager windowManager = activity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(metrics);
        return metrics;
    }


    private void applyWindowParams(ShareDialogHolder.ShareParams params) {
        // A windowAnimation of 0 means none was set, so each type falls back to its own default
        // animation style.
        switch (params.type) {
            case Builder.TYPE_CENTER:
                viewHolder.window.setGravity(Gravity.CENTER);
                if (params.windowAnimation != 0) {
                    viewHolder.window.setWindowAnimations(params.windowAnimation);
                } else {
                    viewHolder.window.setWindowAnimations(R.style.center_dialog_animation);
                }
                break;
            case Builder.TYPE_BOTTOM:
                viewHolder.window.setGravity(Gravity.BOTTOM);
                if (params.windowAnimation != 0) {
                    viewHolder.window.setWindowAnimations(params.windowAnimation);
                } else {
                    viewHolder.window.setWindowAnimations(R.style.bottom_dialog_animation);
                }
                break;
        }


        WindowManager.LayoutParams attrs = viewHolder.window.getAttributes();

        // Screen width minus the margin (in dp) on both sides
        DisplayMetrics metrics = getScreenMetrics();
        float density = metrics.density;
        // Example: widthPixels 1080, density 3 and margin 16 give 1080 - 96 = 984 pixels.
        attrs.width = metrics.widthPixels - (int) (density * (params.margin * 2.0));
        viewHolder.window.setAttributes(attrs);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share_rec_content);
        bindViews();

        // applyDialogType runs after bindViews because it writes to the views just found.
        applyDialogType(params);

        setupRecyclerView(params);
    }

    private void applyDialogType(ShareDialogHolder.ShareParams params) {
        switch (params.type) {
            case Builder.TYPE_CENTER:
                viewHolder.logoView.setVisibility(View.GONE);
                checkShareModel(params);

                viewHolder.contentLayout.setBackgroundResource(R.drawable.dialog_bg_radius);
                // applyImageSize must run before loadQrCode, which reads the width and height it
                // stores in the holder.
                applyImageSize();
                viewHolder.shareToText.setVisibility(View.GONE);
                viewHolder.qrCodeView.setVisibility(View.VISIBLE);
                loadQrCode(params);
                break;

            case Builder.TYPE_BOTTOM:
                viewHolder.contentLayout.setBackgroundResource(R.drawable.dialog_bg);
                // titleRes defaults to R.string.share_to in ShareParams, so the bottom type shows
                // that title unless setTitle is called.
                viewHolder.shareToText.setText(params.titleRes);
                viewHolder.shareToText.setVisibility(View.VISIBLE);

                viewHolder.qrCodeView.setVisibility(View.GONE);
                viewHolder.logoView.setVisibility(View.GONE);
                break;
        }
    }

    private void checkShareModel(ShareDialogHolder.ShareParams params) {
        if (params.shareModel == null) {
        }
    }

    private void setTextView(TextView textView, String txt) {
        textView.isSelected();
        textView.setText(txt);
    }


    // QR code side: half of the screen width minus the margin
    private void applyImageSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        Activity activity = (MainActivity) viewHolder.context;
        WindowManager windowManager = activity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        // Here the margin is taken as pixels, unlike in applyWindowParams; for example widthPixels
        // 1080 and margin 20 give (1080 - 40) / 2 = 520 pixels per side.
        viewHolder.width = viewHolder.height = (width - (int) (params.margin * 2)) / 2;
    }


    private void bindViews() {
        viewHolder.firstLayout = findViewById(R.id.content_layout_first);
        viewHolder.secondLayout = findViewById(R.id.content_layout_second);
        viewHolder.contentText = findViewById(R.id.content);
        viewHolder.contentSecondText = findViewById(R.id.content_second);
        viewHolder.linkText = findViewById(R.id.link);
        viewHolder.linkSecondText = findViewById(R.id.link_second);

        viewHolder.shareList = findViewById(R.id.share_rec);
        viewHolder.qrCodeView = findViewById(R.id.share_qrcode);
        viewHolder.contentLayout = findViewById(R.id.dialog_content);
        viewHolder.shareToText = findViewById(R.id.share_to);
        viewHolder.logoView = findViewById(R.id.share_logo);

        // Only the two link texts get click listeners, and clicks on them reach onClick.
        viewHolder.linkText.setOnClickListener(this);
        viewHolder.linkSecondText.setOnClickListener(this);
    }

     private void launchShareIntent(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        Intent intent = WebBrowserIntents.createIntent(viewHolder.context, null, url);
        viewHolder.context.startActivity(intent);
    }

    private void loadQrCode(ShareDialogHolder.ShareParams params) {
        String url = params.qrContent;
        // The bitmap is square at the size from applyImageSize; if createQrCode returns null, the
        // image view keeps whatever it already shows.
        Bitmap bitmap = QrCodeUtil.createQrCode(url, viewHolder.width,
                viewHolder.height, null);
        if (bitmap != null) {
            viewHolder.qrCodeView.setImageBitmap(bitmap);
        }
    }

    private void setupRecyclerView(ShareDialogHolder.ShareParams params) {

        viewHolder.shareList.setAdapter(params.adapter);
        // With no layout manager given, a two-column grid is created and stored back in params, so
        // later use of these params keeps it.
        if (params.layoutManager == null) {
            params.layoutManager = new GridLayoutManager(viewHolder.context, 2);
        }
        // An item decoration is added only when one was set, and the layout manager is attached
        // after the adapter.
        if (params.itemDecoration != null) {
            viewHolder.shareList.addItemDecoration(params.itemDecoration);
        }

        viewHolder.shareList.setLayoutManager(params.layoutManager);
    }


    @Override
    public void onClick(View view) {
        view.getId();
    }
}
