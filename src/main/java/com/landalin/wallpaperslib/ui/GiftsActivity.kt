/*
 * Reads the saved gift names from the preferences file, maps each one to a Gift with its image
 * address, and shows them in a two-column grid through GiftsAdapter.
 */
package com.landalin.wallpaperslib.ui

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.landalin.wallpaperslib.R
import com.landalin.wallpaperslib.data.Gift

/**
 * The gifts that GiftActivity saved under "gifts", each shown from the gifts folder of the server.
 */
class GiftsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gifts)

        val mPref = getSharedPreferences("com.landalin.christmaswallpapers", Context.MODE_PRIVATE)
        // An absent set falls back to the empty default, and orEmpty covers a null result; either
        // way the grid is empty.
        val gifts = mPref.getStringSet("gifts", LinkedHashSet()).orEmpty()
            .map { Gift(it, "http://wallpapers.example/gifts/$it") }

        val rv = findViewById<RecyclerView>(R.id.rv1)
        rv.layoutManager = GridLayoutManager(this, 2)
        rv.adapter = GiftsAdapter(this, gifts)
    }
}
