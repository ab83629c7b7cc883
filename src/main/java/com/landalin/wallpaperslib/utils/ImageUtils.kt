package com.landalin.wallpaperslib.utils

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import com.landalin.wallpaperslib.R

/**
 * Puts the picture into the device's gallery (MediaStore).
 */
fun saveBitmapToGallery(activity: Activity, bmp: Bitmap) {
    Graphics.getImageUri(activity, bmp)
}

/**
 * Hands the picture to the apps that can set it as wallpaper (the system's own installer among them).
 */
fun sendImageToApp(activity: Activity, bmp: Bitmap) {
    val intent = Intent(Intent.ACTION_ATTACH_DATA)
    intent.setDataAndType(Graphics.getImageUri(activity, bmp), "image/*")
    intent.putExtra("mimeType", "image/*")
    // Without the read grant, the app picked in the chooser could not open the image's content
    // uri.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.system_installer)))
}

/**
 * Shares the picture through the share sheet; nothing happens while there is no picture yet.
 */
fun shareImageFromBitmap(activity: Activity, bitmap: Bitmap?) {
    if (bitmap == null) return
    val intent = Intent(Intent.ACTION_SEND)
    intent.type = "image/*"
    intent.putExtra(Intent.EXTRA_STREAM, Graphics.getImageUri(activity, bitmap))
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // A null title lets the system show its default chooser title.
    activity.startActivity(Intent.createChooser(intent, null))
}
