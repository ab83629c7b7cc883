/*
 * Top-level helpers that build and show custom dialogs with a title, a message, an optional icon
 * and an OK button. Each helper creates the dialog, shows it, and only then fills the inflated
 * views with text, fonts and the icon. In the parameterised helpers, the icon resource ID also
 * picks what OK does: the storage icon starts a storage permission request before the dialog
 * closes. showNotificationDialog takes its texts and icon from resources and always requests
 * notification permission on OK. showAlertDialog and showChatGptDialog have identical bodies, and
 * showInfoDialog differs from them in layout and in how many icons its OK handler checks.
 */
package com.landalin.wallpaperslib.dialogs

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.landalin.wallpaperslib.R
import com.landalin.wallpaperslib.utils.MPermission

/**
 * A null title or message leaves that text view empty, and an iconID of 0 means no icon is set.
 */
fun showAlertDialog(activity: Activity, title:String?, message: String?, iconID:Int) {
    val builder = AlertDialog.Builder(activity,R.style.ResultDialog)
    val inflater = activity.layoutInflater
    val dialogView: View = inflater.inflate(R.layout.alert_dialog_layout, null)
    builder.setView(dialogView)
    val dialog = builder.create()
    // A transparent background lets the custom layout supply the dialog's visible shape.
    dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    dialog.window!!.attributes.windowAnimations = R.style.ResultDialogAnimation
    // The dialog is shown before its views are filled, and the lookups below still work on the
    // inflated view.
    dialog.show()

    // Both fonts are read from asset paths on every call, and a missing file makes createFromAsset
    // throw.
    val headerFont = Typeface.createFromAsset(activity.assets, "fonts/AVA_B.TTF")
    val titleView = dialogView.findViewById<TextView>(R.id.dayTitleView)
    titleView.text = title
    titleView.typeface = headerFont
    val normalFont = Typeface.createFromAsset(activity.assets, "fonts/Roboto-Light.ttf")
    val messageView = dialogView.findViewById<TextView>(R.id.messageView)
    messageView.text = message
    messageView.typeface = normalFont
    // Text size is given in dp, so it scales with screen density but not with the user's font
    // scale setting.
    messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
    val iconView = dialogView.findViewById<ImageView>(R.id.iconView)
    // Passing zero skips setImageResource, so the icon the layout defines stays in place.
    if (iconID!=0) iconView.setImageResource(iconID)

    val okButton = dialogView.findViewById<Button>(R.id.okButton)
    okButton.isClickable = true
    okButton.setOnClickListener {
        // The notification icon has an empty branch, the storage icon requests storage permission,
        // and any other ID only dismisses.
        when(iconID){
            R.drawable.ic_notifications_white_60->{

            }
            R.drawable.ic_storage_white_60->{
                MPermission(activity).requestPermissionForStorage()
            }
        }
        // Dismissal happens for every icon, after any permission request has been started.
        dialog.dismiss()
    }
}
/**
 * Has the same layout, views and OK behaviour as showAlertDialog.
 */
fun showChatGptDialog(activity: Activity, title:String?, message: String?, iconID:Int) {
    val builder = AlertDialog.Builder(activity,R.style.ResultDialog)
    val inflater = activity.layoutInflater
    val dialogView: View = inflater.inflate(R.layout.alert_dialog_layout, null)
    builder.setView(dialogView)
    val dialog = builder.create()
    dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    dialog.window!!.attributes.windowAnimations = R.style.ResultDialogAnimation
    dialog.show()

    val headerFont = Typeface.createFromAsset(activity.assets, "fonts/AVA_B.TTF")
    val titleView = dialogView.findViewById<TextView>(R.id.dayTitleView)
    titleView.text = title
    titleView.typeface = headerFont
    val normalFont = Typeface.createFromAsset(activity.assets, "fonts/Roboto-Light.ttf")
    val messageView = dialogView.findViewById<TextView>(R.id.messageView)
    messageView.text = message
    messageView.typeface = normalFont
    messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
    val iconView = dialogView.findViewById<ImageView>(R.id.iconView)
    if (iconID!=0) iconView.setImageResource(iconID)

    val okButton = dialogView.findViewById<Button>(R.id.okButton)
    okButton.isClickable = true
    okButton.setOnClickListener {
        when(iconID){
            R.drawable.ic_notifications_white_60->{

            }
            R.drawable.ic_storage_white_60->{
                MPermission(activity).requestPermissionForStorage()
            }
        }
        dialog.dismiss()
    }
}
/**
 * Uses info_dialog_layout and otherwise fills the views exactly like showAlertDialog.
 */
fun showInfoDialog(activity: Activity, title:String?, message: String?, iconID:Int) {
    val builder = AlertDialog.Builder(activity,R.style.ResultDialog)
    val inflater = activity.layoutInflater
    val dialogView: View = inflater.inflate(R.layout.info_dialog_layout, null)
    builder.setView(dialogView)
    val dialog = builder.create()
    dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    dialog.window!!.attributes.windowAnimations = R.style.ResultDialogAnimation
    dialog.show()

    val headerFont = Typeface.createFromAsset(activity.assets, "fonts/AVA_B.TTF")
    val titleView = dialogView.findViewById<TextView>(R.id.dayTitleView)
    titleView.text = title
    titleView.typeface = headerFont
    val normalFont = Typeface.createFromAsset(activity.assets, "fonts/Roboto-Light.ttf")
    val messageView = dialogView.findViewById<TextView>(R.id.messageView)
    messageView.text = message
    messageView.typeface = normalFont
    messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
    val iconView = dialogView.findViewById<ImageView>(R.id.iconView)
    if (iconID!=0) iconView.setImageResource(iconID)

    val okButton = dialogView.findViewById<Button>(R.id.okButton)
    okButton.isClickable = true
    okButton.setOnClickListener {
        // Only the storage icon has an extra action here, so the notification icon simply
        // dismisses the dialog.
        when(iconID){
            R.drawable.ic_storage_white_60->{
                MPermission(activity).requestPermissionForStorage()
            }
        }
        dialog.dismiss()
    }
}
/**
 * Needs only the activity, because the title, message and icon are fixed resources.
 */
fun showNotificationDialog(activity: Activity) {
    val builder = AlertDialog.Builder(activity, R.style.ResultDialog)
    val inflater = activity.layoutInflater
    val dialogView: View = inflater.inflate(R.layout.info_dialog_layout, null)
    builder.setView(dialogView)
    val dialog = builder.create()
    dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    dialog.window!!.attributes.windowAnimations = R.style.ResultDialogAnimation
    dialog.show()

    val headerFont = Typeface.createFromAsset(activity.assets, "fonts/AVA_B.TTF")
    val titleView = dialogView.findViewById<TextView>(R.id.dayTitleView)
    titleView.text = activity.getString(R.string.perm_dialog_title)
    titleView.typeface = headerFont
    val normalFont = Typeface.createFromAsset(activity.assets, "fonts/Roboto-Light.ttf")
    val messageView = dialogView.findViewById<TextView>(R.id.messageView)
    messageView.text = activity.getString(R.string.perm_dialog_message)
    messageView.typeface = normalFont
    messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
    val iconView = dialogView.findViewById<ImageView>(R.id.iconView)
    iconView.setImageResource(R.drawable.ic_notifications_white_60)

    val okButton = dialogView.findViewById<Button>(R.id.okButton)
    okButton.isClickable = true
    okButton.setOnClickListener {
        // The permission request is started before the dialog is dismissed.
        MPermission(activity).requestPermissionForNotifications()
        dialog.dismiss()

    }
}
