/*
 * Builds a themed Dialog with a layout resource but does not show it; the caller must call show().
 */
package com.pellarel.perfect.utils;

import android.app.Dialog;
import android.content.Context;

public class ShowDialog {
    public static Dialog getDialog(Context context, int style, int layout) {
        Dialog dialog = new Dialog(context, style);
        dialog.setContentView(layout);
        return dialog;
    }
}
