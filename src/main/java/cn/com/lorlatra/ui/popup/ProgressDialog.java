/*
 * Shows a themed dialog with a progress layout and a text set through setProgressText before the
 * first show. It registers itself with the BaseActivity passed in, which can then close it through
 * onDismissRequested.
 */
package cn.com.lorlatra.ui.popup;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import cn.com.pgy.bases.BaseActivity;
import cn.com.lorlatra.R;

public class ProgressDialog extends Dialog implements BaseActivity.DismissCallback {

    private String progressText;

    public void setProgressText(String progressText) {
        this.progressText = progressText;
    }

    public ProgressDialog(@NonNull BaseActivity context) {
        this(context, 0);
    }

    public ProgressDialog(@NonNull BaseActivity context,
                          @StyleRes int themeResId) {
        super(context, themeResId);

        // Registration lets the activity request dismissal later.
        context.registerDialog(this);
    }

    @Override
    public void onDismissRequested() {
        // The guard skips dismiss on a dialog that is not showing.
        if (isShowing()) {
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_progressbar);
        TextView textView = findViewById(R.id.progress_text);
        // Read only here at first show, so a later setProgressText does not change the text.
        textView.setText(progressText);
    }
}
