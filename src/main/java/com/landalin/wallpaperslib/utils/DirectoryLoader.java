/*
 * Collects the .jpg links from a directory web page. loadImages starts an AsyncTask that fetches
 * the page with OkHttp off the main thread. The task pulls out every double-quoted href ending in
 * .jpg, in any letter case. It hands the list to the Callback from onPostExecute on the main
 * thread. A null result is the failure signal that leads to onError.
 */
package com.landalin.wallpaperslib.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DirectoryLoader {



    public interface Callback {
        void onResult(List<String> imageUrls);
        void onError(String error);
    }

    /**
     * Each call starts a new task; AsyncTask expects execute to be called on the main thread.
     */
    public static void loadImages(String dirUrl, final Callback callback) {
        // Делаем запрос в фоновом потоке
        new LoadDirectoryTask(callback).execute(dirUrl);
    }

    public static class LoadDirectoryTask extends AsyncTask<String, Void, List<String>> {
        private final Callback callback;

        public LoadDirectoryTask(Callback callback) {
            this.callback = callback;
        }

        @Override
        public List<String> doInBackground(String... urls) {
            // Only the first URL is used.
            String url = urls[0];
            List<String> imageUrls = new ArrayList<>();

            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(url).build();

            // try-with-resources closes the response on every path, including failure.
            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    String html = response.body().string();

                    // Ищем все ссылки на jpg
                    Pattern pattern = Pattern.compile("href=\"([^\"]+\\.jpg)\"", Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(html);

                    while (matcher.find()) {
                        // Hrefs are kept as written, possibly relative, in page order and with
                        // duplicates.
                        imageUrls.add(matcher.group(1));
                    }
                } else {
                    Log.e("DIR_ERROR", "Bad response: " + response.code());
                    return null;
                }
            } catch (Exception e) {
                Log.e("DIR_ERROR", e.toString());
                return null;
            }

            return imageUrls;
        }

        @Override
        public void onPostExecute(List<String> result) {
            // Runs on the main thread, so the callback may update views.
            if (result != null) {
                callback.onResult(result);
            } else {
                callback.onError("Ошибка загрузки каталога");
            }
        }
    }
}
