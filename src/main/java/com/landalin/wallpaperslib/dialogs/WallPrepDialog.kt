/*
 * Shows a short preparation dialog whose circular progress bar animates from 0 to 100 and labels
 * each step as a percentage. When the animation ends it reveals the OK button. Pressing OK applies
 * the wallpaper through Utils.setWall with the caller's bitmap, message and screen flag, then
 * closes the dialog. Each call to show builds a fresh dialog, and the class keeps no state between
 * calls.
 */
package com.landalin.wallpaperslib.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.widget.TextView
import com.landalin.wallpaperslib.R
import com.landalin.wallpaperslib.data.Constants
import com.landalin.wallpaperslib.utils.Utils
import com.landalin.wallpaperslib.view.AnimatedButton
import com.landalin.wallpaperslib.view.CircularProgressBar

class WallPrepDialog {
    fun show(activity:Activity, bmp:Bitmap?, message:String?, flag:Int
    ) {
        val typeface = Typeface.createFromAsset(activity.assets, Constants.MENU_FONT)
        Typeface.createFromAsset(activity.assets, Constants.TITLE_FONT)
        val builder = AlertDialog.Builder(activity, R.style.RemoveDialog)
        val inflater = activity.layoutInflater
        val view = inflater.inflate(R.layout.wall_prep_dialog_layout, null)
        builder.setView(view)
        val alertDialog = builder.create()
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.window!!.attributes.windowAnimations = R.style.RemoveDialogAnimation
        // The dialog is shown before its button and progress bar are wired, so the listeners and
        // animation attach to views that are already on screen.
        alertDialog.show()
        val txt = view.findViewById<TextView>(R.id.titleView)
        val bt = view.findViewById<AnimatedButton>(R.id.okButton)
        bt.setTypeface(typeface)
        bt.isClickable = true
        bt.setOnClickListener {bt.tap()
            // The flag, FLAG_SYSTEM or FLAG_LOCK as passed by SetWallDialog, decides which screen
            // receives the bitmap.
            Utils.setWall(activity,bmp,message,flag)
            alertDialog.dismiss()
        }
        val progressBar = view.findViewById<CircularProgressBar>(R.id.prepProgressBar)
        progressBar.setMax(100)
       // With max set to 100 and the animation running from 0 to 100, each progress value equals
       // its percentage; for example, progress 42 sets the title to "42%".
       progressBar.animateProgressTo(0, 100,object : CircularProgressBar.ProgressAnimationListener {
            override fun onAnimationStart() {
            }

            override fun onAnimationProgress(progress: Int) {
                progressBar.setTitle("${progress}%")
            }

            // The OK button is shown only here, once the full 0–100 animation has finished.
            override fun onAnimationFinish() {
                bt.show()
            }}
        )
    }
}
