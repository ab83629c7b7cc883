/*
 * Works out which app store installed this app and opens store pages for a package.
 * getInstallMarket reads the installer package name and maps it to a market key, which
 * getMarketIntent turns into a view intent using that store's URI scheme. openGooglePlay and
 * openRuStore skip that lookup. Each one targets its store app directly, falls back to the store's
 * web page in any browser, and shows a Toast when nothing can be opened.
 */
package com.landalin.adverts

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

fun getInstallMarket(context: Context): String {
    val installerPackageName = getInstallerPackageName(context)

    // Branches are tested in order with contains, so the first store whose package appears in the
    // installer string wins; for example, "com.android.vending" gives "google_play". A null
    // installer, as for a sideloaded install or a failed lookup, gives "unknown".
    return when {
        installerPackageName?.contains("com.android.vending") == true -> "google_play"
        installerPackageName?.contains("com.huawei.appmarket") == true -> "huawei_appgallery"
        installerPackageName?.contains("com.sec.android.app.samsungapps") == true -> "samsung_galaxy_store"
        installerPackageName?.contains("ru.vk.store") == true -> "ru_store"
        else -> "unknown"
    }
}

/**
 * Any exception from the package manager becomes null, so callers only ever see a name or null.
 */
private fun getInstallerPackageName(context: Context): String? {
    return try {
        val packageManager = context.packageManager
        packageManager.getInstallerPackageName(context.packageName)
    } catch (e: Exception) {
        null
    }
}

fun getMarketIntent(packageName: String, context: Context): Intent {
    val market = getInstallMarket(context) // Определяем текущий маркет
    return when (market) {
        "google_play" -> Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
        "huawei_appgallery" -> Intent(Intent.ACTION_VIEW, Uri.parse("appmarket://details?id=$packageName"))
        "samsung_galaxy_store" -> Intent(Intent.ACTION_VIEW, Uri.parse("samsungapps://ProductDetail/$packageName"))
        "ru_store" -> Intent(Intent.ACTION_VIEW, Uri.parse("rustore://details?id=$packageName"))
        else -> Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
    }
}

fun openGooglePlay(activity: Activity, packageName: String?) {
    // A null or empty package name returns silently, with no Toast.
    if (packageName.isNullOrEmpty()) return

    try {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("market://details?id=$packageName")
            // Pinning the intent to the Play Store app makes startActivity throw
            // ActivityNotFoundException when that app is missing, which selects the web fallback
            // below.
            setPackage("com.android.vending")
        }
        activity.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        // Fallback на веб-версию если Google Play не установлен
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
            }
            activity.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(
                activity,
                "Не удалось открыть Google Play",
                Toast.LENGTH_SHORT
            ).show()

        }
    } catch (e: Exception) {
        e.printStackTrace()
        Toast.makeText(activity, "Ошибка при открытии приложения",Toast.LENGTH_SHORT).show()
    }
}

fun openRuStore(activity: Activity, packageName: String?) {
    if (packageName.isNullOrEmpty()) return

    try {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("rustore://catalog/app/$packageName")
            // This uses the same pinning as openGooglePlay, here to the RuStore app, so a missing
            // app leads to the RuStore web page.
            setPackage("ru.vk.store")
        }
        activity.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        // Fallback на веб-версию если Ru Store не установлен
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("https://www.rustore.ru/catalog/app/$packageName")
            }
            activity.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(
                activity,
                "Ru Store",
                Toast.LENGTH_SHORT
            ).show()
        }
    } catch (e: Exception) {
        e.printStackTrace()
        Toast.makeText(activity, "Ошибка при открытии приложения",Toast.LENGTH_SHORT).show()
    }
}
