/*
 * Each call starts its own thread and OkHttpClient, runs the request synchronously there, and
 * parses the body as a JSON array. Exactly one callback is then posted to a main-looper Handler.
 */
package com.landalin.wallpaperslib.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads the greeting texts (a JSON array of strings) from the content server. The result comes
 * back on the main thread.
 */
public class GreetingsLoader {

    public interface GreetingsCallback {
        void onResult(List<String> greetings);
        void onError(String error);
    }

    public static void loadGreetingsList(Context context, String url, GreetingsCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
                // A non-2xx status reports only its code, for example "HTTP error: 404", without
                // reading the body.
                if (!response.isSuccessful()) {
                    main.post(() -> callback.onError("HTTP error: " + response.code()));
                    return;
                }
                JSONArray array = new JSONArray(response.body().string());
                List<String> greetings = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) greetings.add(array.getString(i));
                main.post(() -> callback.onResult(greetings));
            } catch (Exception e) {
                main.post(() -> callback.onError(e.toString()));
            }
        }).start();
    }
}
