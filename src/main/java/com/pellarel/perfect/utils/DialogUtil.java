/*
 * Shows a titled alert with one button; the null listener means a tap only dismisses it.
 */
package com.pellarel.perfect.utils;

import android.app.AlertDialog;
import android.content.Context;

public class DialogUtil {
    public static void showDialogWithPositivBnt(String title, String message, String button, Context context) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(button, null).show();
    }
}
