/*
 * Sends blocking HTTP GET and POST requests with OkHttp and returns each response body as a
 * String, or an empty string when anything throws. Each call builds its own client with fixed
 * timeouts, and neither method checks the status code, so an error page's body comes back like any
 * other.
 */
package com.ralderex.utils;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class JsonUtils {
    private static final String TAG = "JsonUtils";

    public static String okhttpGET(String url) {

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(20000, TimeUnit.MILLISECONDS)
                .writeTimeout(20000, TimeUnit.MILLISECONDS)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .build();

        try {
            // execute() blocks the calling thread until a response arrives or a timeout fires, so
            // on Android callers must stay off the main thread.
            Response response = okHttpClient.newCall(request).execute();
            return response.body().string();
        } catch (Exception ex) {
            Log.e(TAG, "okhttpGET: request failed", ex);
            return "";
        }

    }

    public static String okhttpPost(String url, RequestBody body) {
        // Connect, read and write are each capped at 45 seconds here, while the GET sets only read
        // and write, at 20 seconds each.
        int socket_timeout = 45000;
        int connection_timeout = 45000;

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(socket_timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(socket_timeout, TimeUnit.MILLISECONDS)
                .connectTimeout(connection_timeout, TimeUnit.MILLISECONDS)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        try {
            Response response = okHttpClient.newCall(request).execute();
            String res = response.body().string();
            // The message label says code, but what is logged is the full response body.
            Log.d(TAG, "okhttpPost: Res code:  " + res);
            return res;
        } catch (Exception ex) {
            Log.d(TAG, "START exception");
            ex.printStackTrace();
            Log.d(TAG, "END OF exception");
            return "";
        }

    }

}
