/*
 * Builds a dialog for editing a wish text; confirming writes that text to the AdjustActivity's
 * editor view and stores it through Utils. The constructor registers a rewarded-ad callback,
 * builds the dialog and wires all three buttons, while show() only displays it. Because the dialog
 * and its text field are kept, one instance can be shown again with its last edits still in place.
 * An empty starting text is replaced with the activity's first greeting, and the AI button steps
 * through that same greetings list.
 */
package com.landalin.wallpaperslib.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.landalin.adverts.Advert
import com.landalin.wallpaperslib.R
import com.landalin.wallpaperslib.data.Constants
import com.landalin.wallpaperslib.ui.AdjustActivity
import com.landalin.wallpaperslib.utils.Utils

class InputTextDialog(val activity: AdjustActivity, txt:String = "") {

    /**
     * Assigned once in init, so every show() call reopens the same dialog and its views.
     */
    private var alertDialog:Dialog

    init {
        // Registration happens when the dialog is constructed, not when it is shown.
        Advert(activity).initRewardedAds { onRewarded(it) }

        val menuTypeface = Typeface.createFromAsset(activity.assets, Constants.MENU_FONT)
        val titleTypeface = Typeface.createFromAsset(activity.assets, Constants.TITLE_FONT)
        val builder = AlertDialog.Builder(activity, R.style.RemoveDialog)
        val inflater = activity.getLayoutInflater()
        val dialogView = inflater.inflate(R.layout.input_text_dialog_layout, null)
        builder.setView(dialogView)
        alertDialog = builder.create()

        // A transparent background lets the custom layout supply the visible frame.
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.window!!.attributes.windowAnimations = R.style.RemoveDialogAnimation

        val titleView = dialogView.findViewById<TextView>(R.id.titleView)
        titleView.setTypeface(titleTypeface)
        titleView.text = activity.getString(R.string.input_your_wish)

        // Shared by the AI button clicks; it steps through the greetings and wraps to the first.
        var index = 0
        val editText = dialogView.findViewById<EditText>(R.id.editText)
        editText.setText(txt)

        // When txt is empty, greetingsList must hold at least one entry or this index fails. The
        // modulo in the AI handler also needs a non-zero size.
        if (txt.isEmpty()) editText.setText(activity.greetingsList[index])

        val aiButton = dialogView.findViewById<ImageButton>(R.id.aiButton)
        aiButton.visibility = View.VISIBLE
        aiButton.isClickable = true
        aiButton.setOnClickListener{
            // Steps before reading, so the first click shows the second greeting; after the last
            // entry the next click shows the first again.
            index = (index + 1) % activity.greetingsList.size
            editText.setText(activity.greetingsList[index])
        }

        val okButton = dialogView.findViewById<ImageButton>(R.id.okButton)
        okButton.visibility = View.VISIBLE
        okButton.isClickable = true
        okButton.setOnClickListener {
            // The same text goes to the editor view and to the stored wish text, while Cancel
            // changes neither of them.
            activity.editorView.setText(editText.text.toString())
            Utils.setCustomWishText(editText.text.toString())
            alertDialog.dismiss()
        }

        val cancelButton = dialogView.findViewById<ImageButton>(R.id.cancelButton)
        cancelButton.visibility = View.VISIBLE
        cancelButton.isClickable = true
        cancelButton.setOnClickListener {
            alertDialog.dismiss()
        }




    }

    private fun onRewarded(amount: Int){

    }

    /**
     * Can be called more than once, and the field keeps whatever text it held when the dialog was
     * last dismissed.
     */
    fun show(){
        alertDialog.show()
    }



}
