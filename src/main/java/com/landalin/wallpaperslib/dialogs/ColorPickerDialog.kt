/*
 * Shows a bottom-anchored color picker dialog and passes each chosen color to the caller's
 * listener. The show method inflates the layout, creates and shows the dialog, and then moves its
 * window. It next links the picker to its saturation/value bar and wires two report paths. The
 * picker's own selection callback reports colors as the user picks them, and the change button
 * reports the picker's current color and then closes the dialog. One dialog can therefore call the
 * listener more than once, and nothing is kept between calls.
 */
package com.landalin.wallpaperslib.dialogs

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.WindowManager
import com.larswerkman.holocolorpicker.ColorPicker
import com.larswerkman.holocolorpicker.ColorPicker.OnColorSelectedListener
import com.larswerkman.holocolorpicker.SVBar
import com.landalin.wallpaperslib.R
import com.landalin.wallpaperslib.data.Constants
import com.landalin.wallpaperslib.view.AnimatedButton

class ColorPickerDialog() {



    @SuppressLint("PrivateResource", "Range")
    fun show(activity: Activity, oldColor: Int, listener: OnColorSelectedListener) {
        // The menu font is loaded from assets on every call and used only for the change button
        // below.
        val menuTypeface = Typeface.createFromAsset(activity.assets, Constants.MENU_FONT)
        val titleTypeface = Typeface.createFromAsset(activity.assets, Constants.TITLE_FONT)


        val builder = AlertDialog.Builder(activity, R.style.RemoveDialog)
        val inflater = activity.layoutInflater
        val dialogView = inflater.inflate(R.layout.color_picker_dialog, null)
        builder.setView(dialogView)
        val dialog = builder.create()
        // A transparent window background lets the layout draw its own shape instead of the
        // default dialog frame.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.attributes.windowAnimations = R.style.RemoveDialogAnimation
        val window = dialog.window
        // Clearing the dim flag keeps the screen behind fully visible while a color is picked, so
        // changes can be judged against it.
        window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog.show()
        // With bottom gravity, y counts upward from the bottom edge, so a y of 30 lifts the dialog
        // 30 pixels. The attributes must be assigned back to the window to take effect.
        window?.setGravity(Gravity.BOTTOM or Gravity.CENTER)
        var lWindowParams: WindowManager.LayoutParams? = null
        if (window != null) {
            lWindowParams = window.attributes
        }
        lWindowParams?.y = 30
        if (window != null) {
            window.attributes = lWindowParams
        }

        val svBar = dialogView.findViewById<SVBar>(R.id.svbar)
        val picker = dialogView.findViewById<ColorPicker>(R.id.picker)
        // The picker starts at the caller's current color, and addSVBar then lets the bar's
        // saturation and value changes feed into it.
        picker.setColor(oldColor)
        picker.addSVBar(svBar)

        // Each selection on the wheel is forwarded at once, before the change button is pressed.
        picker.setOnColorSelectedListener { color ->
            listener.onColorSelected(color)
        }

        val changeButton = dialogView.findViewById<AnimatedButton>(R.id.changeColorButton)
        changeButton.setTypeface(menuTypeface)
        changeButton.show()
        changeButton.isClickable = true

        // picker.color includes any bar adjustment, and it is reported before the dialog is
        // dismissed.
        changeButton.setOnClickListener {
            changeButton.tap()
            listener.onColorSelected(picker.color)
            dialog.dismiss()
        }

    }


}
