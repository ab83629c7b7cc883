/*
 * Fetches a JSON object of string keys to integer counts over HTTP and parses it into an
 * insertion-ordered map. The two getters block on the request and return null for a non-success
 * status or any exception. The two load methods each run one getter on a new thread and turn a
 * null result into onFailure and a map into onSuccess. Callbacks are invoked on that spawned
 * thread, not on the thread that called the load method.
 */
package com.landalin.wallpaperslib.http;

import android.app.Activity;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.landalin.wallpaperslib.R;

import java.util.LinkedHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ServerHelper {
    /**
     * Used only to resolve string resources; the activity stays referenced for as long as this
     * helper is.
     */
    Activity activity;


    public interface LoadCardLikesCallback {
        void onSuccess(LinkedHashMap<String, Integer> cardLikes);
        void onFailure();
    }

    public interface LoadLikesCallback {
        void onSuccess(LinkedHashMap<String, Integer> likes);
        void onFailure();
    }

    public ServerHelper(Activity activity){
        this.activity = activity;
    }

    /**
     * Blocks on network I/O, so it must run off the main thread; loadCardLikesFromServer calls it
     * from a background thread.
     */
    public LinkedHashMap<String, Integer> getCardLikesFromServer() {
        OkHttpClient client = new OkHttpClient();
        String serverFolder = activity.getString(R.string.server_folder);
        final String jsonUrl = "http://likes-server.example/christmas/utils/cardlikes.json";
        Request request = new Request.Builder().url(jsonUrl).build();

        try {
            // execute() throws IOException when the connection fails, which the catch below turns
            // into a null result.
            Response response = client.newCall(request).execute();
            // A non-2xx status such as 404 returns null; the response is closed here because its
            // body is never read on this path.
            if (!response.isSuccessful()) {
                Log.e("LFS", "Ошибка ответа: " + response.code());
                response.close();
                return null;
            }

            // Парсинг JSON
            String json = response.body().string();
            Log.d("LFS", "Получен JSON: " + json);
            Gson gson = new Gson();
            // The anonymous TypeToken keeps the generic type so Gson builds a LinkedHashMap that
            // iterates in JSON key order, e.g. {"a":3,"b":1} gives a then b; an empty body parses
            // to null, which callers treat as failure.
            LinkedHashMap<String, Integer> map = gson.fromJson(json,
                    new TypeToken<LinkedHashMap<String, Integer>>() {}.getType());

            return map;

        } catch (Exception e) {
            Log.e("LFS", "Ошибка загрузки данных: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }


    public LinkedHashMap<String, Integer> getLikesFromServer() {
        OkHttpClient client = new OkHttpClient();
        // The path segment comes from the server_folder string resource, so each build of the app
        // reads its own folder.
        final String jsonUrl = "http://likes-server.example/" +  activity.getString(R.string.server_folder) + "/utils/likes.json";

        Request request = new Request.Builder().url(jsonUrl).build();

        try {
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                Log.e("LFS", "Ошибка ответа: " + response.code());
                response.close();
                return null;
            }

            // Парсинг JSON
            String json = response.body().string();
            Log.d("LFS", "Получен JSON: " + json);
            Gson gson = new Gson();
            LinkedHashMap<String, Integer> map = gson.fromJson(json,
                    new TypeToken<LinkedHashMap<String, Integer>>() {}.getType());

            return map;

        } catch (Exception e) {
            Log.e("LFS", "Ошибка загрузки данных: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Starts a new, unpooled thread on each call; there is no cancellation, so the callback can
     * still fire after the activity has finished.
     */
    public void loadCardLikesFromServer(LoadCardLikesCallback callback) {
        new Thread(() -> {
            Log.d("LFS", "Запущена загрузка лайков");
            final LinkedHashMap<String, Integer> serverLikes = getCardLikesFromServer();


            // Null stands for an HTTP error, a parse error and an empty body alike, so onFailure
            // cannot tell them apart.
            if (serverLikes != null) {
                Log.d("LFS: Успешные данные", serverLikes.toString());
                callback.onSuccess(serverLikes);
            } else {
                Log.d("LFS", "Загрузка лайков не удалась");
                callback.onFailure();
            }
        }).start();
    }

    /**
     * Same flow as loadCardLikesFromServer, backed by getLikesFromServer.
     */
    public void loadLikesFromServer(LoadLikesCallback callback) {
        new Thread(() -> {
            Log.d("LFS", "Запущена загрузка лайков");
            final LinkedHashMap<String, Integer> serverLikes = getLikesFromServer();


            if (serverLikes != null) {
                Log.d("LFS: Успешные данные", serverLikes.toString());
                callback.onSuccess(serverLikes);
            } else {
                Log.d("LFS", "Загрузка лайков не удалась");
                callback.onFailure();
            }
        }).start();
    }


}
