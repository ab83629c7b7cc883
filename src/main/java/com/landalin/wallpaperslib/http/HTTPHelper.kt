/*
 * Fetches per-image like counts from the server as a JSON map and sends updated counts back, and
 * also checks connectivity. getLikesFromServer makes a blocking OkHttp call and turns any failure
 * into null. loadLikesFromServer runs that call on the IO dispatcher and passes the result to a
 * callback on the main thread. updateLikesOnServer starts a form-encoded POST in the background
 * and does not wait for the reply.
 */
package com.landalin.wallpaperslib.http

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.landalin.wallpaperslib.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * Blocks despite being a suspend function, so callers must run it off the main thread, as
 * loadLikesFromServer does. Returns null on a non-2xx code, an empty body or any exception,
 * including malformed JSON.
 */
suspend fun getLikesFromServer(): Map<String, Int>? {
    val client = OkHttpClient()
    val request = Request.Builder()
        .url("http://wallpapers.example/anime/utils/likes.json")
        .build()

    return try {
        val response = client.newCall(request).execute() // блокирующий вызов
        if (response.isSuccessful) {
            val responseData = response.body?.string()
            Log.d("LFS: Ответ от сервера", responseData ?: "Ответ пустой")
            responseData?.let {
                // The TypeToken keeps the generic Map<String, Int> type that Gson needs to build
                // the map; for example, {"a.jpg": 5} yields a map from "a.jpg" to 5.
                val mapType = object : TypeToken<Map<String, Int>>() {}.type
                Gson().fromJson<Map<String, Int>>(it, mapType)
            } ?: run {
                Log.d("LFS: JSON", "Ответ пустой")
                null
            }
        } else {
            Log.d("LFS: Ошибка загрузки", "Response code: ${response.code}")
            response.close()
            null
        }
    } catch (e: Exception) {
        e.printStackTrace()
        Log.d("LFS: ERROR= ", "Exception: $e")
        null
    }
}

/**
 * True only when the active network reports the internet capability; with no active network the
 * capabilities are null, so the result is false.
 */
fun isInternetConnected(context: Context): Boolean {
    val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val network = connectivityManager.activeNetwork
    val capabilities = connectivityManager.getNetworkCapabilities(network)

    return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

/**
 * The callback runs on the main thread, so it may touch views; it receives null in every failure
 * case of getLikesFromServer.
 */
fun loadLikesFromServer(callback: (Map<String, Int>?) -> Unit) {
    CoroutineScope(Dispatchers.Main).launch {
        val result = withContext(Dispatchers.IO) { getLikesFromServer() }
        callback(result) // вызовем callback с результатом
    }
}

fun updateLikesOnServer(ctx: Context, name: String, newLikes: Int): Boolean {

    val yearFolder = ctx.getString(R.string.server_folder)
    var targetUrl: URL

    // Any name containing "cd" goes to the cards counter script and every other name to the
    // general one, both under the folder taken from the server_folder string.
    if (name.contains("cd")) {
        targetUrl = URL("http://wallpapers.example/$yearFolder/utils/cards_likes_counter.php")
    } else {
        targetUrl = URL("http://wallpapers.example/$yearFolder/utils/likes_counter.php")
    }

    // Form body matching the Content-Type set below; for example, name x.jpg and count 7 give
    // image_name=x.jpg&new_likes=7.
    val postData =
        "image_name=${name}" +
                "&new_likes=${newLikes}"


    GlobalScope.launch(Dispatchers.IO) {
        val urlConnection: HttpURLConnection
        try {
            urlConnection = targetUrl.openConnection() as HttpURLConnection
            urlConnection.setRequestProperty(
                "Content-Type",
                "application/x-www-form-urlencoded"
            )
            urlConnection.setRequestMethod("POST")
            urlConnection.setDoOutput(true)

            val outStream = urlConnection.outputStream
            val out = OutputStreamWriter(outStream)
            out.write(postData) // Передаем данные
            out.flush() // Отправляем данные
            out.close()

            // Reading responseCode waits for the server reply; any code other than 200 is only
            // logged.
            val responseCode = urlConnection.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                Log.d("responseCode", "HTTP_OK")
            } else {
                Log.d("responseCode", responseCode.toString())
            }
            urlConnection.disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Returned as soon as the coroutine is launched, before the request finishes, so the value
    // reflects no server outcome.
    return true
}
