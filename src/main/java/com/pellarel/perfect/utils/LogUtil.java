/*
 * Writes a String.format message to the debug log under one fixed tag.
 */
package com.pellarel.perfect.utils;

import android.util.Log;

public class LogUtil {
    public static void debugLog(String format, Object... args) {
        Log.d("perfect", String.format(format, args));
    }
}
