/*
 * Builds a dialog that offers five uses for a bitmap: save it to the gallery, set it as the home,
 * lock or both wallpapers, or pass it to another app. Saving is tied to a rewarded ad. The button
 * first asks for confirmation, OK starts the ad, and the reward callback given to Advert decides
 * in onRewarded whether to save. The home and lock buttons branch on Advert.adNetwork: the CAS
 * networks hand off to WallPrepDialog, while ADFOX sets the wallpaper at once and queues an
 * interstitial. All views and listeners are wired in init, and callers then call show; every
 * handler closes the same alertDialog.
 */
package com.landalin.wallpaperslib.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.WallpaperManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.landalin.adverts.Advert
import com.landalin.adverts.dialogs.ActionDialog
import com.landalin.wallpaperslib.R
import com.landalin.wallpaperslib.data.Constants
import com.landalin.wallpaperslib.utils.saveBitmapToGallery
import com.landalin.wallpaperslib.utils.sendImageToApp
import com.landalin.wallpaperslib.utils.Utils
import com.landalin.wallpaperslib.view.AnimatedButton

/**
 * bmp is nullable and is passed unchanged to Utils.setWall and WallPrepDialog, but the gallery and
 * share paths cast it to a non-null Bitmap.
 */
class SetWallDialog(
    val activity: Activity,
    val bmp: Bitmap?
) {
    /**
     * This is assigned in init before any listener can fire, so the click handlers and onRewarded
     * can always dismiss it.
     */
    private lateinit var alertDialog: Dialog

    init {
        // One Advert per dialog serves both the rewarded ad shown from the save button and the
        // interstitial shown by the ADFOX branches. Its reward callback passes the amount to
        // onRewarded.
        val advert = Advert(activity)
        advert.initRewardedAds{
            onRewarded(it)
        }
        val typeface = Typeface.createFromAsset(activity.assets, Constants.MENU_FONT)
        val typefaceTitle = Typeface.createFromAsset(activity.assets, Constants.TITLE_FONT)
        val builder = AlertDialog.Builder(activity, R.style.RemoveDialog)
        val inflater = activity.layoutInflater
        val view = inflater.inflate(R.layout.set_wallpapers_dialog_layout, null)
        builder.setView(view)
        alertDialog = builder.create()
        // The window's default background is replaced with a transparent one, so only the inflated
        // layout is visible.
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.window!!.attributes.windowAnimations = R.style.RemoveDialogAnimation
        val txt = view.findViewById<TextView>(R.id.titleView)
        txt.setTypeface(typefaceTitle)
        txt.text = activity.getString(R.string.set_wall_dialog_title)
        val bt1 = view.findViewById<AnimatedButton>(R.id.button1)
        bt1.setTypeface(typeface)
        bt1.text = activity.getString(R.string.save_to_gallery)
        bt1.visibility = View.VISIBLE
        bt1.isClickable = true
        bt1.setOnClickListener {
            // Pressing save never writes to the gallery directly. It only opens this confirmation,
            // and the save happens later in onRewarded, if the ad reports a reward.
            val dialog = ActionDialog(
                activity,
                activity.getString(R.string.unlock_dialog_title),
                activity.getString(R.string.unlock_dialog_message),
                0,
                -1
            )
            dialog.setOnOkClicked {
                advert.showRewardedAd()
            }
            dialog.show()
        }
        val bt2 = view.findViewById<AnimatedButton>(R.id.button2)
        bt2.setTypeface(typeface)
        bt2.text = activity.getString(R.string.home_screen)
        bt2.visibility = View.VISIBLE
        bt2.isClickable = true
        bt2.setOnClickListener {
            when (Advert.adNetwork) {
                // For these networks the wallpaper is set only after the user confirms in
                // WallPrepDialog; FLAG_SYSTEM is passed through to Utils.setWall.
                Advert.CAS, Advert.CAS_ADFOX -> {
                    WallPrepDialog().show(
                        activity,
                        bmp,
                        activity.getString(R.string.wallpaper_set)+activity.getString(R.string.home_screen),
                        WallpaperManager.FLAG_SYSTEM
                    )
                }

                Advert.ADFOX -> {
                    // The interstitial is posted to the main looper 700 ms later, while setWall
                    // below runs at once. The wallpaper is therefore applied and this dialog
                    // dismissed before the ad appears. Any exception from the ad call is logged
                    // and swallowed.
                    Handler(Looper.getMainLooper()).postDelayed({
                        try {
                            advert.showInterNoTimer()
                        } catch (e: Exception) {
                            Log.e("AdvertError", "Ошибка при вызове showInterNoTimer", e)
                        }
                    }, 700)

                    Utils.setWall(
                        activity,
                        bmp,
                        activity.getString(R.string.wallpaper_set)+activity.getString(R.string.home_screen),
                        WallpaperManager.FLAG_SYSTEM
                    )
                }
            }
            // This runs whatever the network. For an adNetwork value not matched above, the click
            // only closes the dialog.
            alertDialog.dismiss()

        }
        val bt3 = view.findViewById<AnimatedButton>(R.id.button3)
        bt3.setTypeface(typeface)
        bt3.text = activity.getString(R.string.lock_screen)
        bt3.visibility = View.VISIBLE
        bt3.isClickable = true
        bt3.setOnClickListener {
            when (Advert.adNetwork) {
                Advert.CAS, Advert.CAS_ADFOX -> {
                    WallPrepDialog().show(
                        activity,
                        bmp,
                        activity.getString(R.string.wallpaper_set)+activity.getString(R.string.lock_screen),
                        WallpaperManager.FLAG_LOCK
                    )
                }

                Advert.ADFOX -> {
                    // This is the same delayed interstitial as for the home screen: it is queued
                    // first but shown 700 ms after setWall has already run with FLAG_LOCK.
                    Handler(Looper.getMainLooper()).postDelayed({
                        try {
                            advert.showInterNoTimer()
                        } catch (e: Exception) {
                            Log.e("AdvertError", "Ошибка при вызове showInterNoTimer", e)
                        }
                    }, 700)

                    Utils.setWall(
                        activity,
                        bmp,
                        activity.getString(R.string.wallpaper_set)+activity.getString(R.string.lock_screen),
                        WallpaperManager.FLAG_LOCK
                    )

                }
            }
            alertDialog.dismiss()
        }
        val bt4 = view.findViewById<AnimatedButton>(R.id.button4)
        bt4.setTypeface(typeface)
        bt4.text = activity.getString(R.string.home_lock_screen)
        bt4.visibility = View.VISIBLE
        bt4.isClickable = true
        bt4.setOnClickListener {
            // This instance is created and never shown, so this button always sets the wallpaper
            // directly on both screens, whatever the ad network.
            WallPrepDialog()
            Utils.setWall(
                activity,
                bmp,
                activity.getString(R.string.wallpaper_set)+activity.getString(R.string.home_lock_screen),
                WallpaperManager.FLAG_SYSTEM or WallpaperManager.FLAG_LOCK
            )
            alertDialog.dismiss()
        }
        val bt5 = view.findViewById<AnimatedButton>(R.id.button5)
        bt5.setTypeface(typeface)
        bt5.text = activity.getString(R.string.system_installer)
        bt5.visibility = View.VISIBLE
        bt5.isClickable = true
        bt5.setOnClickListener {
            // Sharing to another app does not involve any ad and does not depend on the ad
            // network.
            sendImageToApp(activity,bmp as Bitmap)
            alertDialog.dismiss()
        }
        val btClose = view.findViewById<ImageButton>(R.id.closeButton)
        btClose.isClickable = true
        btClose.setOnClickListener { alertDialog.dismiss() }
    }
    /**
     * The amount comes from the rewarded-ad callback. Only a positive value saves. For example, an
     * amount of 0 closes the dialog without saving, while 1 saves and then closes.
     */
    private fun onRewarded(amount: Int) {
        Log.e("onRewarded.amount= ", amount.toString())
        if (amount > 0) {
            saveBitmapToGallery(activity, bmp as Bitmap)
        }
        alertDialog.dismiss()
    }
    /**
     * Construction only builds the dialog; nothing appears until this is called.
     */
    fun show(){
        alertDialog.show()
    }
}
