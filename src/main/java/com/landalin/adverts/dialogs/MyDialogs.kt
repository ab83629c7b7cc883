/*
 * Shows short user-facing messages from an Activity. The permission and no-internet helpers pass
 * fixed Russian text, a white icon and a tint to showInfoDialog, which builds an AlertDialog whose
 * OK button dismisses it. savedToGallerySnackBar uses the activity's content root as the anchor
 * for showSnackbar, which restyles a long Snackbar before showing it.
 */
package com.landalin.adverts.dialogs

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.snackbar.Snackbar
import com.landalin.adverts.R

fun contactPermissionsDialog(activity: Activity) {
    // Tint -1 makes showInfoDialog fall back to colorPrimary.
    showInfoDialog(activity, "Контакты", "Для отслеживания юбилеев ваших друзей, приложению нужен доступ к контактам.", R.drawable.ic_contacts_white_60,-1 )
}
fun noInternetDialog(activity: Activity) {
    // An explicit colour here replaces the colorPrimary fallback.
    showInfoDialog(activity, "Нет интернет соединения.", "Для работы приложения необходимо интернет соединение." +
            "Подключитесь к интернет и запустите приложение снова.", R.drawable.ic_no_internet, activity.getColor(R.color.BLUE_A400))
}
fun notificationsPermissionsDialog(activity: Activity) {
    showInfoDialog(activity, "Уведомления", "Чтобы не пропустить праздник, разрешите приложению показывать уведомления.", R.drawable.ic_notifications_white_60,-1)
}

fun savedToGallerySnackBar(activity: Activity) {
    // The content root gives the Snackbar a view to attach to; !! throws if the lookup returns
    // null.
    val view = activity.findViewById<View>(android.R.id.content)!!
    showSnackbar(activity, view, "Открытка сохранена в галерею.")
}

fun showSnackbar(context: Context, view: View, message: String) {
    val snackbar = Snackbar.make(
        view, message, Snackbar.LENGTH_LONG
    )
    val snackbarView = snackbar.view
    snackbarView.setBackgroundColor(Color.WHITE) // Здесь задайте нужный цвет фона

    // This is the Material library's message view inside the snackbar, so styling it changes the
    // text.
    val snackbarText = snackbarView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
    snackbarText.setTextColor(Color.BLACK) // Здесь задайте нужный цвет текста
    snackbarText.gravity = Gravity.CENTER
    // Places the app's own launcher icon to the left of the message.
    snackbarText.setCompoundDrawablesWithIntrinsicBounds(context.applicationInfo.loadIcon(context.packageManager), null, null, null)
    snackbarText.compoundDrawablePadding = context.resources.getDimensionPixelSize(R.dimen.snackbar_icon_padding)

    snackbar.show()
}

fun storagePermissionsDialog(activity: Activity) {
    showInfoDialog(activity, "Файлы", "Для создания и сохранения открыток разрешите приложению доступ к файлам.",
        R.drawable.ic_storage_white_60, -1)
}

/**
 * A plain info dialog: title, message, the white icon iconRes (0 for none) tinted with color
 * (-1 for the app's primary colour), and an OK button that closes it.
 */
fun showInfoDialog(activity: Activity, title: String, message: String, iconRes: Int, color: Int): AlertDialog {
    val builder = AlertDialog.Builder(activity).setTitle(title).setMessage(message)
        .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
    if (iconRes != 0) {
        // mutate() keeps the tint from reaching other users of the same drawable resource.
        val icon = activity.getDrawable(iconRes)!!.mutate()
        // Color.WHITE is -1 as an ARGB int, so passing white also yields colorPrimary.
        icon.setTint(if (color != -1) color else activity.getColor(R.color.colorPrimary))
        builder.setIcon(icon)
    }
    // show() creates and displays the dialog; the wrappers here ignore the returned instance.
    return builder.show()
}
