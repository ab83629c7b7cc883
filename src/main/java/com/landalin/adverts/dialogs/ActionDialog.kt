/*
 * Builds the dialog from action_dialog_layout once, in the constructor, and each show() call
 * displays that same dialog. The OK handler is read only when the button is clicked, so it can be
 * set before or after show.
 */
package com.landalin.adverts.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.landalin.adverts.R

/**
 * Asks the user to confirm an action: OK runs what setOnOkClicked was given, "no" just closes.
 * icon 0 shows no icon; a colour of -1 leaves the icon untinted.
 */
class ActionDialog(activity: Activity, title: String, message: String, icon: Int, color: Int) {

    private val dialog: AlertDialog
    private var onOkClicked: () -> Unit = {}

    init {
        val view = activity.layoutInflater.inflate(R.layout.action_dialog_layout, null)
        dialog = AlertDialog.Builder(activity, R.style.RemoveDialog).setView(view).create()
        // A transparent window lets only the inflated layout's own background show.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        view.findViewById<TextView>(R.id.titleView).text = title
        view.findViewById<TextView>(R.id.messageView).text = message
        val iconView = view.findViewById<ImageView>(R.id.adviseIcon)
        if (icon == 0) iconView.visibility = View.GONE else iconView.setImageResource(icon)
        // The tint check is separate from the icon check, and -1 is also opaque white as an int,
        // so white can never be used as a tint.
        if (color != -1) iconView.setColorFilter(color)
        view.findViewById<Button>(R.id.okButton).setOnClickListener {
            dialog.dismiss()
            onOkClicked()
        }
        view.findViewById<Button>(R.id.noButton).setOnClickListener { dialog.dismiss() }
    }

    fun setOnOkClicked(listener: () -> Unit) {
        onOkClicked = listener
    }

    fun show() {
        dialog.show()
    }
}
