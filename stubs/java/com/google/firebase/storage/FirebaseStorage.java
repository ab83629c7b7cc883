// Stand-in for Firebase Cloud Storage (not served by any registry here): the default bucket is
// served over plain HTTP from BUCKET_URL, a host that the JVM's http.proxyHost/http.proxyPort point
// at the content server stand-in (stubs/content-server), whose data folder is the bucket's root.
package com.google.firebase.storage;

public class FirebaseStorage {
    static final String BUCKET_URL = "http://firebasestorage.example/";
    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
