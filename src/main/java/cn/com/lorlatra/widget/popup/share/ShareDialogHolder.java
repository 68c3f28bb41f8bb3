/*
 * Holds the state one share dialog needs: a ShareParams object with the options chosen through
 * ShareDialog.Builder, the context, dialog and window given at construction, and the view
 * references that ShareDialog binds in onCreate.
 */
package cn.com.lorlatra.widget.popup.share;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.lorlatra.R;
import cn.com.lorlatra.ui.recycler.BaseRecyclerAdapter;
import cn.com.lorlatra.model.AppShareModel;

public class ShareDialogHolder {

    /**
     * The defaults describe a centred dialog with no margin, no QR content, the type's default
     * animation and the share_to title; cancelable and canceledOnTouchOutside start false, so
     * unless set, the back key and outside taps do not dismiss the dialog.
     */
    public static class ShareParams {

        public int type = 0;
        public Context context;
        public String qrContent = null;
        public double margin = 0.0;
        public int windowAnimation = 0;
        public int titleRes = R.string.share_to;
        public boolean cancelable;
        public boolean canceledOnTouchOutside;

        public ShareParams(Context context) {
            this.context = context;
        }

        public BaseRecyclerAdapter adapter;
        public RecyclerView.ItemDecoration itemDecoration;
        public RecyclerView.LayoutManager layoutManager;

        public AppShareModel shareModel;
    }

    public final Context context;
    public final Window window;
    public final Dialog dialog;

    public ShareDialogHolder(Context context, Dialog dialog, Window window) {
        this.context = context;
        this.dialog = dialog;
        this.window = window;
    }

    /**
     * applyImageSize sets these to the QR code's side in pixels, and loadQrCode reads them; both
     * stay 0 for a bottom dialog.
     */
    public int width;
    public int height;
    public RecyclerView shareList;
    public ImageView qrCodeView;
    public LinearLayout contentLayout;
    public ImageView logoView;
    public TextView shareToText;
    public RelativeLayout firstLayout;
    public RelativeLayout secondLayout;
    public TextView contentText;
    public TextView contentSecondText;
    public TextView linkText;
    public TextView linkSecondText;
}
