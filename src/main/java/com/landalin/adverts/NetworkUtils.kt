/*
 * Provides device helpers for reading the system language, saving Firebase Storage files into the
 * shared Pictures collection, and finding the public IP address. downloadAllFilesFromFolder lists
 * a storage folder and calls downloadFileToGallery once per file, counting the callbacks to report
 * one combined result. getCountryCode runs the two blocking network helpers on the IO dispatcher:
 * it fetches the public address first and then passes it to getCountryByIP.
 */
package com.landalin.adverts

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import com.google.firebase.storage.FirebaseStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * These are the result codes of checkSystemLanguage; callers compare against these constants.
 */
const val RUSSIAN = 1001
const val NORWAY = 1002
const val OTHER = 1003

fun checkSystemLanguage(): Int {

    val currentLocale = Locale.getDefault()
    Log.e("currentLocale.language= ", currentLocale.language)

    // Only the language part of the default locale is read, so the region is ignored. For example,
    // nb_NO gives NORWAY, while nn or any other code gives OTHER.
    return when (currentLocale.language) {
        "ru" -> RUSSIAN
        "nb" -> NORWAY
        else -> OTHER
    }
}

fun downloadFileToGallery(
    context: Context,
    filePath: String,
    fileName: String,
    onComplete: (Boolean) -> Unit
) {
    val storageRef = FirebaseStorage.getInstance().reference
    val fileRef = storageRef.child(filePath)

    // The download URL is resolved asynchronously. The Task listeners run on the main thread while
    // the copy runs on a new thread, so onComplete can be called from either.
    fileRef.downloadUrl
        .addOnSuccessListener { uri ->
            Thread {
                try {
                    val url = URL(uri.toString())
                    val connection = url.openConnection() as HttpURLConnection
                    connection.connect()

                    val inputStream: InputStream = connection.inputStream

                    // Подготавливаем ContentValues для сохранения файла в галерее
                    val values = ContentValues().apply {
                        // Every file is stored as image/jpeg under Pictures/photos, whatever its
                        // real content; the relative path takes effect on Android 10 and later.
                        put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                        put(
                            MediaStore.Images.Media.RELATIVE_PATH,
                            Environment.DIRECTORY_PICTURES + "/photos"
                        )
                    }

                    val resolver = context.contentResolver
                    val uriToSave =
                        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)

                    // When insert returns null nothing is written and onComplete receives false.
                    uriToSave?.let {
                        val outputStream = resolver.openOutputStream(it) as FileOutputStream
                        inputStream.copyTo(outputStream)
                        outputStream.close()
                    }
                    inputStream.close()

                    // This is true only when a MediaStore entry was created and the copy finished
                    // without throwing.
                    onComplete(uriToSave != null)

                } catch (e: Exception) {
                    e.printStackTrace()
                    onComplete(false)
                }
            }.start()
        }
        .addOnFailureListener { exception ->
            onComplete(false)
        }
}

fun downloadAllFilesFromFolder(context: Context, folderPath: String, onComplete: (Boolean) -> Unit) {
    val storageRef = FirebaseStorage.getInstance().reference
    val listRef = storageRef.child(folderPath)

    listRef.listAll()
        .addOnSuccessListener { listResult ->
            if (listResult.items.isEmpty()) {
                // An empty folder reports false at once and starts no downloads. Only listed items
                // are fetched, so nested folders (prefixes) are not downloaded.
                onComplete(false)
                return@addOnSuccessListener
            }

            // Each download reports on its own thread, so the count and the result are atomic.
            val fileCount = AtomicInteger()
            val allSaved = AtomicBoolean(true)
            val totalFiles = listResult.items.size

            for (fileRef in listResult.items) {
                val fileName = fileRef.name
                // The path is rebuilt from the folder and the item name; for example, folder docs
                // and file a.jpg give docs/a.jpg. With three files where the second fails, the
                // third callback brings the count to three and onComplete(false) fires.
                downloadFileToGallery(context, "$folderPath/$fileName", fileName) { success ->
                    if (!success) allSaved.set(false)
                    if (fileCount.incrementAndGet() == totalFiles) {
                        // Fires once every callback has arrived: true only if every download succeeded.
                        onComplete(allSaved.get())
                    }
                }
            }
        }
        .addOnFailureListener { exception ->
            onComplete(false)
        }
}



 fun getCountryByIP(ipAddress: String): String {
    val inetAddress = InetAddress.getByName(ipAddress)
    return inetAddress.getHostAddress()
}

 fun getIPAddress(): String {
    // This is a blocking HTTP read from a public IP echo service, where the first response line is
    // the address. It must run off the main thread, as getCountryCode ensures, and use closes the
    // reader.
    val url = URL("http://checkip.amazonaws.com")
    val reader = BufferedReader(InputStreamReader(url.openStream()))
    // A null first line makes this throw, because the return type is non-null.
    return reader.use { it.readLine() }
}

fun handleResult(countryCode: String?) {
    if (countryCode != null) {
        Log.i("Country code",countryCode)
    } else {
        Log.e("Error getting country code","Error getting")
    }
}

/**
 * Network and lookup errors propagate to the caller as exceptions.
 */
suspend fun getCountryCode(): String = withContext(Dispatchers.IO) {
    val ipAddress = getIPAddress()
    getCountryByIP(ipAddress)
}
