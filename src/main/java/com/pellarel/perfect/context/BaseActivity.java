/*
 * Gives subclasses one progress dialog per activity, built on the first showProgress and reused
 * after; DismissPro does nothing when the dialog was never shown or is already hidden, so it may
 * be called freely.
 */
package com.pellarel.perfect.context;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;

import com.pellarel.perfect.utils.ShowDialog;
import com.xc.hdscreen.gen.R;

public class BaseActivity extends FragmentActivity {
    private Dialog progress;

    public void showProgress() {
        if (progress == null) {
            progress = ShowDialog.getDialog(this, R.style.dialog, R.layout.dialog_layout);
            progress.setCanceledOnTouchOutside(false);
        }
        progress.show();
    }

    public void DismissPro() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }
}
