/*
 * Runs a daily gift-opening screen where each tap on the get button spends one of three daily
 * tries. A tap plays two GIF stages and then shows a random gift image, whose file name is added
 * to the "gifts" string set. The try count and the date of the last reset are kept in
 * SharedPreferences, and checkDailyReset must run before tryCount is read so that a new day starts
 * with a full count. A rewarded ad refills the count, and every save refreshes the description
 * text. Delayed animation steps go through one main-thread Handler that is cleared in onDestroy.
 */
package com.landalin.wallpaperslib.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import com.bumptech.glide.Glide
import com.landalin.adverts.Advert
import com.landalin.wallpaperslib.R
import com.landalin.wallpaperslib.dialogs.Dialogs
import java.time.LocalDate
import java.util.LinkedHashSet

class GiftActivity : AppCompatActivity() {

    private val PREF_TRY_COUNT = "tryCount"
    private val PREF_LAST_DATE = "lastTryDate"
    private val DAILY_TRIES = 3
    /**
     * Tries left today; held in memory and written to preferences by saveTryCount after every
     * change.
     */
    @JvmField var tryCount = DAILY_TRIES

    lateinit var mPref: SharedPreferences // настройки

    private lateinit var advert: Advert

    private lateinit var backButton: ImageButton
    private lateinit var giftCard: CardView
    private lateinit var giftImage: ImageView
    private lateinit var getButton: Button
    private lateinit var giftsButton: Button
    /**
     * Shared by both delayed steps of playUnpackGift so that onDestroy can cancel them together.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gift)

        // баннер
        advert = Advert(this)
        advert.showBanner()

        // rewarded ads
        advert.initRewardedAds(object : Advert.OnRewardedCallback {
            // Refills to the full daily count whatever the amount is, and saves it so the refill
            // survives a restart.
            override fun onRewarded(amount: Int) {
                // сюда уже приходит событие награды
                tryCount = DAILY_TRIES
                saveTryCount()
            }
        })

        // настройки
        mPref = getSharedPreferences("com.landalin.christmaswallpapers", Context.MODE_PRIVATE)

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    finishAfterTransition()
                }
            })

        backButton = findViewById(R.id.backButton)
        backButton.setOnClickListener { finishAfterTransition() }

        giftCard = findViewById(R.id.giftCard)
        giftImage = findViewById(R.id.giftImage)
        getButton = findViewById(R.id.getButton)

        // Must come before tryCount is read below; otherwise the previous day's count would be
        // shown once more.
        checkDailyReset(mPref)  // взяли из настроек трай и проверили дату, при новой дате - сбрасываем

        // Загружаем сколько осталось попыток из настроек
        tryCount = mPref.getInt(PREF_TRY_COUNT, DAILY_TRIES)
        val giftDescription = findViewById<TextView>(R.id.giftDescription)
        val text =
            "${getString(R.string.gift_message_part_1)} $tryCount ${getString(R.string.gift_message_part_2)}"
        giftDescription.text = text

        // The try is spent at tap time, not after the animation; for example, 3 becomes 2 and is
        // saved before the gift appears.
        getButton.setOnClickListener {

            // With zero tries a dialog opens instead of the gift, so this button never drives the
            // count below zero.
            if (tryCount <= 0) {
                Dialogs.addAttemptsDialog(this)
                return@setOnClickListener
            }

            // Примерная анимация открытия подарка
            playUnpackGift(
                giftImage,
                "http://wallpapers.example/gifts/santa.gif",
                "http://wallpapers.example/gifts/vgift1.gif",
                2000,
                3000
            )

            // Ограничиваем количество открытий
            tryCount--
            saveTryCount()
        }

        giftsButton = findViewById(R.id.giftsButton)

        // Copied into a mutable set because the set returned by getStringSet must not be modified
        // in place.
        var gifts = mPref.getStringSet("gifts", LinkedHashSet())?.toMutableSet() ?: mutableSetOf()

        if (gifts.isEmpty()) {
            giftsButton.background =
                ContextCompat.getDrawable(this, R.drawable.rounded_gradient_gray)
        }


        giftsButton.setOnClickListener {
            // Read again on each click because gifts opened since onCreate exist only in
            // preferences; an empty set plays the error sound instead of opening the list.
            gifts = mPref.getStringSet("gifts", LinkedHashSet())?.toMutableSet() ?: mutableSetOf()
            if (gifts.isEmpty()) {
                playSound(this, R.raw.error)
                return@setOnClickListener
            }

            startActivity(Intent(this, GiftsActivity::class.java))
        }


        // Подсказку показываем только один раз
        if (!mPref.getBoolean("is_gift_advise_showen", false)) {
            // The flag is saved before the dialog opens, so the hint appears only on the first
            // visit.
            mPref.edit {
                putBoolean("is_gift_advise_showen", true)
            }
            Dialogs.giftAdviseDialog(this)
        }
    }

    override fun onDestroy() {
        // Drops pending gift-animation steps so they neither load images nor write preferences
        // after the activity is gone.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }


    @SuppressLint("SetTextI18n")
    private fun showGiftData(isShowTitle: Boolean) {

        // The title is set only after a gift has been revealed; the description with the current
        // tryCount is refreshed on every call.
        if (isShowTitle) {
            val giftTitle = findViewById<TextView>(R.id.giftTitle)
            giftTitle.text = getString(R.string.gift_title)
        }

        val giftDescription = findViewById<TextView>(R.id.giftDescription)
        val text =
            "${getString(R.string.gift_message_part_1)} $tryCount ${getString(R.string.gift_message_part_2)}"
        giftDescription.text = text

    }

    fun addGift(giftName: String) {
        // Duplicate names collapse in the set, so opening the same gift twice keeps a single
        // entry.
        val gifts =
            mPref.getStringSet("gifts", LinkedHashSet())?.toMutableSet() ?: mutableSetOf()
        gifts.add(giftName)

        mPref.edit {
            putStringSet("gifts", gifts)
        }
    }


    fun checkDailyReset(prefs: SharedPreferences) {
        // LocalDate.toString gives yyyy-MM-dd text, so any change of day, or a null value on first
        // run, triggers the reset.
        val today = LocalDate.now().toString()
        val lastDate = prefs.getString(PREF_LAST_DATE, null)

        if (lastDate != today) {
            // Новый день — сбрасываем попытки
            prefs.edit {
                putInt(PREF_TRY_COUNT, DAILY_TRIES)
                putString(PREF_LAST_DATE, today)
            }
        }
    }

    fun loadGif(imageView: ImageView, url: String) {
        Glide.with(imageView.context)
            .asGif()
            .load(url)
            .into(imageView)
    }


    fun playSound(context: Context, soundResId: Int) {
        // The player releases itself when playback ends, so callers do not need to keep a
        // reference.
        val player = MediaPlayer.create(context, soundResId)
        player.setOnCompletionListener {
            it.release() // освобождаем ресурсы после завершения звука
        }
        player.start()
    }

    fun playUnpackGift(
        imageView: ImageView,
        gifUrl1: String,          // первый гиф
        gifUrl2: String,          // второй гиф
        gifDuration1: Long = 2000, // длительность первого гифа (мс)
        gifDuration2: Long = 3000  // длительность второго гифа (мс)
    ) {

        // Показываем первый гиф
        loadGif(imageView, gifUrl1)

        // По окончании гифа показываем второй и воспроизводим звук
        handler.postDelayed({
            // Звук
            playSound(imageView.context, R.raw.magic)

            // This step runs gifDuration1 after the first GIF starts, and the gift appears
            // gifDuration2 later, 5000 ms in total with the values passed from the button.
            loadGif(imageView, gifUrl2)

            // Через установленное время показываем случайный подарок
            handler.postDelayed({

                // The range 0..100 is inclusive, giving 101 possible names from gift0.jpg to
                // gift100.jpg; the stored name matches the loaded file.
                val rnd = (0..100).random()
                val gifUrl = "http://wallpapers.example/gifts/gift${rnd}.jpg"

                Glide.with(imageView.context)
                    .load(gifUrl)
                    .into(imageView)

                // Сохраняем полученный подарок
                addGift("gift${rnd}.jpg")
                showGiftData(true)

            }, gifDuration2)
        }, gifDuration1)
    }

    /**
     * Called after every change to tryCount so that the preferences and the on-screen count stay
     * in step.
     */
    fun saveTryCount() {

        // Сохраняем попытку в sharedPreferences
        mPref.edit {
            putInt(PREF_TRY_COUNT, tryCount)
        }

        showGiftData(false)
    }


}
