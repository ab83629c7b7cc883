// Stand-in for Firebase Cloud Storage's reference to a file or folder of the bucket (see
// FirebaseStorage). Its requests run off the main thread; the tasks report on the main thread.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String childPath) {
        String child = childPath.replaceAll("^/+|/+$", "");
        return new StorageReference(path.isEmpty() ? child : path + "/" + child);
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The file's address, once the bucket has it. */
    public Task<Uri> getDownloadUrl() {
        // Firebase gives a tokenized service address; this stub returns the plain bucket URL once
        // a HEAD request answers 200.
        return run(() -> {
            String url = FirebaseStorage.BUCKET_URL + path;
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            try {
                if (connection.getResponseCode() != 200) throw new IOException("Object does not exist at location: " + path);
            } finally {
                connection.disconnect();
            }
            return Uri.parse(url);
        });
    }

    /** The files of this folder: the server's listing page links its entries; a sub-folder is a page too. */
    public Task<ListResult> listAll() {
        return run(() -> {
            HttpURLConnection connection = (HttpURLConnection) new URL(FirebaseStorage.BUCKET_URL + path + "/").openConnection();
            if (connection.getResponseCode() != 200) throw new IOException("Folder does not exist at location: " + path);
            String page;
            try (InputStream in = connection.getInputStream()) {
                page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            List<StorageReference> items = new ArrayList<>();
            Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
            while (link.find()) {
                StorageReference item = child(link.group(1));
                HttpURLConnection head = (HttpURLConnection) new URL(FirebaseStorage.BUCKET_URL + item.path).openConnection();
                head.setRequestMethod("HEAD");
                String type = head.getContentType();
                head.disconnect();
                // Sub-folders, served as HTML pages, are dropped here; Firebase returns them as
                // prefixes, which this stub's ListResult lacks.
                if (type != null && !type.startsWith("text/html")) items.add(item);
            }
            return new ListResult(items);
        });
    }

    private static <T> Task<T> run(Callable<T> request) {
        Task<T> task = new Task<>();
        new Thread(() -> {
            try {
                task.setResult(request.call());
            } catch (Exception e) {
                task.setException(e);
            }
        }).start();
        return task;
    }
}
