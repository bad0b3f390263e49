/*
 * Sends URL-encoded form POSTs and keeps one session cookie in a static field shared by every
 * request. open builds the request, rewrites the host when the server property is set, and
 * captures any Set-Cookie. getPostResponse wraps it and turns the outcome into exactly one
 * callback.
 */
package com.pellarel.perfect.net;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpInferaceFactory {
    /**
     * JVM system property: where set (e.g. http://127.0.0.1:8080), it replaces the scheme and host
     * of every URL the app opens.
     */
    public static final String SERVER = "perfect.server";
    /** The session cookie that the server set last. */
    public static String cookie;

    public interface postCallBack {
        void responseSuccess(String response);

        void responseError(int errorCode);
    }

    /**
     * A form POST on the calling thread: a 2xx body goes to responseSuccess, an HTTP error's code,
     * or -1 without a connection, to responseError.
     */
    public static void getPostResponse(String url, Map<String, String> params, postCallBack callBack) {
        String body;
        try {
            HttpURLConnection conn = open(url, params);
            int code = conn.getResponseCode();
            // Integer division groups the status codes: 200 to 299 give 2, so e.g. 301 or 404 goes
            // to responseError.
            if (code / 100 != 2) {
                callBack.responseError(code);
                return;
            }
            body = new String(conn.getInputStream().readAllBytes(), "UTF-8");
        } catch (IOException e) {
            callBack.responseError(-1);
            return;
        }
        // Called outside the try, so an exception thrown by the callback is not reported as -1.
        callBack.responseSuccess(body);
    }

    public static HttpURLConnection open(String url, Map<String, String> params) throws IOException {
        String server = System.getProperty(SERVER);
        if (server != null) {
            url = url.replaceFirst("^https?://[^/]+", server);
        }
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // URLEncoder uses form encoding, so a space becomes +; e.g. {a: "b c"} gives a=b+c,
            // and the map's iteration order decides field order.
            form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // A connect or read taking over 10 seconds throws SocketTimeoutException, an IOException,
        // which getPostResponse reports as -1.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setDoOutput(true);
        if (cookie != null) {
            conn.setRequestProperty("Cookie", cookie);
        }
        OutputStream out = conn.getOutputStream();
        out.write(form.toString().getBytes("UTF-8"));
        out.close();
        String set = conn.getHeaderField("Set-Cookie");
        if (set != null) {
            // Keeps only the name=value pair before the first semicolon; e.g. "SID=1; Path=/"
            // stores "SID=1".
            cookie = set.split(";")[0];
        }
        return conn;
    }
}
