/*
 * Fetches an image through the app's connection factory and returns null on a non-2xx status or an
 * I/O failure.
 */
package com.pellarel.perfect.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pellarel.perfect.net.HttpInferaceFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

public class HttpUtils {
    /**
     * Posts the params and decodes the answer as an image; null when there is none.
     */
    public static Bitmap getNetWorkBitmap(String url, Map<String, String> params) {
        try {
            HttpURLConnection conn = HttpInferaceFactory.open(url, params);
            // Integer division keeps only the status class. So 200 gives 2 and is decoded, while
            // 304 gives 3 and returns null.
            return conn.getResponseCode() / 100 == 2 ? BitmapFactory.decodeStream(conn.getInputStream()) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
