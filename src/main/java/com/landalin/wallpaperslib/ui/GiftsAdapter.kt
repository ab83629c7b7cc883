/*
 * Shows gifts as cards whose images Glide loads from each gift's URL, and every tap opens the same
 * info dialog on the hosting activity whichever gift was tapped. onCreateViewHolder inflates a
 * row, and onBindViewHolder fills it from the gift at that position.
 */
package com.landalin.wallpaperslib.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.landalin.wallpaperslib.R
import com.landalin.wallpaperslib.data.Gift
import com.landalin.wallpaperslib.dialogs.showInfoDialog

class GiftsAdapter(
    val activity: GiftsActivity,
    val gifts: List<Gift>
) :
    RecyclerView.Adapter<GiftViewHolder>() {
    override fun getItemCount() = gifts.size

    override fun onBindViewHolder(holder: GiftViewHolder, position: Int) {
        val gift = gifts[position]
        // The name is always cleared rather than set from the gift, so a recycled row keeps no
        // earlier text.
        holder.giftName.text = ""
        Glide.with(holder.giftImage.context).load(gift.imageUrl).centerCrop().into(holder.giftImage)
        holder.giftCard.setOnClickListener {
            showGiftInfo(it)
        }
    }

    private fun showGiftInfo(v: View) {
        activity.apply {
            showInfoDialog(
                activity = this,
                title = getString(R.string.important),
                message = getString(R.string.gift_future_message),
                iconID = R.drawable.ic_info
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GiftViewHolder {
        val layout =
            LayoutInflater.from(parent.context).inflate(R.layout.item_gift, parent, false)
        return GiftViewHolder(layout)
    }
}
