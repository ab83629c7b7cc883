/*
 * Wraps ActivityCompat.requestPermissions for the activity given to the constructor, with one
 * method and a distinct request code for each permission group.
 */
package com.landalin.wallpaperslib.utils;

import android.Manifest;
import android.app.Activity;

import androidx.core.app.ActivityCompat;

/**
 * Runtime permission requests; the answer comes back to the activity's onRequestPermissionsResult
 * with the request code used here.
 */
public class MPermission {
    public static final int NOTIFICATIONS_REQUEST = 1;
    public static final int STORAGE_REQUEST = 2;

    Activity activity;

    public MPermission(Activity activity) {
        this.activity = activity;
    }

    public void requestPermissionForNotifications() {
        // The notification request holds a single permission, so its result array has one entry.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATIONS_REQUEST);
    }

    public void requestPermissionForStorage() {
        // Read and write are asked for in one request, so the result arrays hold two entries in
        // this order.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                STORAGE_REQUEST);
    }
}
