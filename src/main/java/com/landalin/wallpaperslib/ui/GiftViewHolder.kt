/*
 * Caches the card, image and name views of one inflated gift row so each rebind reuses them
 * instead of searching again.
 */
package com.landalin.wallpaperslib.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.landalin.wallpaperslib.R

class GiftViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * A layout missing any of these ids fails at construction, because every field is non-null.
     */
    val giftCard: CardView = view.findViewById(R.id.giftCard)
    val giftImage: ImageView = view.findViewById(R.id.giftImage)
    val giftName: TextView = view.findViewById(R.id.giftName)
}
