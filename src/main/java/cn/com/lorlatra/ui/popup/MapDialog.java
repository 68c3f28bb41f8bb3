/*
 * A bottom-anchored dialog listing items in a RecyclerView. Its layout manager, item decoration
 * and adapter are stored by setters and applied in onCreate, which falls back to a vertical
 * LinearLayoutManager. applyWindowParams separately sets gravity, the window animation, and a
 * width of the screen width minus marginDp on each side; it requires the context to be a
 * MainActivity.
 */
package cn.com.lorlatra.ui.popup;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.lorlatra.R;
import cn.com.lorlatra.ui.DividerItemDecoration;
import cn.com.lorlatra.ui.activity.main.MainActivity;
import cn.com.lorlatra.ui.recycler.BaseRecyclerAdapter;

public class MapDialog extends Dialog {

    private Window window;
    private Context context;

    private RecyclerView mapRecycler;
    private RecyclerView.LayoutManager layoutManager;
    private BaseRecyclerAdapter adapter;
    private int animStyle;
    private int marginDp;
    private RecyclerView.ItemDecoration itemDecoration;


    public MapDialog(@NonNull Context context) {
        super(context);
        this.context = context;
        // Every constructor caches the window, so applyWindowParams can change it directly.
        window = getWindow();
    }

    public void setMarginDp(int margin) {
        this.marginDp = margin;
    }

    public void setAnimStyle(@StyleRes int style) {
        this.animStyle = style;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_map_content);

        mapRecycler = findViewById(R.id.map_rec);
        // onCreate runs once, when the dialog is first created, so values passed to the setters
        // later are not applied to the list.
        if (layoutManager != null) {
            mapRecycler.setLayoutManager(layoutManager);
        } else {
            mapRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        }

        if (itemDecoration != null) {
            mapRecycler.addItemDecoration(itemDecoration);
        }
        // A null adapter leaves the list empty.
        mapRecycler.setAdapter(adapter);

    }

    public void setMapLayoutManager(RecyclerView.LayoutManager manager) {
        this.layoutManager = manager;
    }

    public void setItemDecoration(DividerItemDecoration decoration) {
        this.itemDecoration = decoration;
    }

    public void setAdapter(BaseRecyclerAdapter adapter) {
        this.adapter = adapter;
    }

    public void applyWindowParams() {
        DisplayMetrics metrics = new DisplayMetrics();
        // Any other context type throws ClassCastException here.
        MainActivity activity = (MainActivity) context;
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        //窗口参数
        window.setGravity(Gravity.BOTTOM);
        // An animStyle of 0 means none was set, so the default bottom animation is used.
        if (animStyle == 0) {
            window.setWindowAnimations(R.style.bottom_dialog_animation);
        } else {
            window.setWindowAnimations(animStyle);
        }

        WindowManager.LayoutParams params = window.getAttributes();
        // With a 1080 px screen, marginDp 16 and a density of 3, the width is 1080 - 96 = 984 px;
        // a marginDp of 0 gives the full width.
        params.width = metrics.widthPixels - (int) (marginDp * 2 * metrics.density);

        window.setAttributes(params);
    }

    public MapDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        this.context = context;
        window = getWindow();
    }

    protected MapDialog(@NonNull Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = context;
        window = getWindow();
    }
}
