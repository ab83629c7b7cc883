// Stand-in for Firebase Cloud Storage's folder listing (see FirebaseStorage).
package com.google.firebase.storage;

import java.util.List;

/**
 * Has no getPrefixes or page token, unlike Firebase.
 */
public class ListResult {
    private final List<StorageReference> items;

    ListResult(List<StorageReference> items) {
        this.items = items;
    }

    public List<StorageReference> getItems() {
        return items;
    }
}
