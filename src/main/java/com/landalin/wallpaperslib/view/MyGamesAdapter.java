/*
 * RecyclerView adapter that shows a list of games as cards with an icon and a name, and opens the
 * game's store page when a card is tapped. Each card is inflated from game_item and bound by
 * position from the supplied list. Glide loads its icon asynchronously. Advert.appStore chooses
 * which store opens.
 */
package com.landalin.wallpaperslib.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.landalin.adverts.Advert;
import com.landalin.adverts.MarketUtilsKt;
import com.landalin.adverts.MyGame;
import com.landalin.wallpaperslib.R;

import java.util.List;
import java.util.Objects;

public class MyGamesAdapter extends RecyclerView.Adapter<MyGamesAdapter.MyViewHolder>{
    /**
     * Backing list used as given; getItemCount reads its size on each call.
     */
    List<MyGame> myGames;
    Activity activity;

    /**
     * The icon name is appended to a fixed base address, and Glide loads it tied to the activity's
     * lifecycle, center-cropped at 120 by 120 px.
     */
    private void loadIconToView(Activity activity, ImageView view, String iconLink){
        String url = "http://icons.example/games/icons/" + iconLink;
        int dim = 120;
        Glide.with(activity)
                .load(url)
                .centerCrop()
                .override(dim, dim)
                .into(view);
    }

    public MyGamesAdapter(Activity activity, List<MyGame> myGames) {
        this.activity = activity;
        this.myGames = myGames;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        String iconLink = myGames.get(position).icon;

        loadIconToView(activity,
                holder.iconView, iconLink);

        holder.nameView.setText(myGames.get(position).name);

        // The click reads the list at the bound position when tapped; only PLAYMARKET and RUSTORE
        // open a store, and any other value, null included, does nothing.
        holder.cardView.setOnClickListener(v -> {
            if(Objects.equals(Advert.appStore, "PLAYMARKET")){
                MarketUtilsKt.openGooglePlay(activity, myGames.get(position).link);
            }
            else if(Objects.equals(Advert.appStore, "RUSTORE")){
                MarketUtilsKt.openRuStore(activity, myGames.get(position).link);
            }

        });
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.game_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return myGames.size();
    }

    /**
     * Looks up the three views once per inflated item, so binding does not repeat findViewById.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public CardView cardView;
        public ImageView iconView;
        public TextView nameView;

        public MyViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardView);
            iconView = itemView.findViewById(R.id.iconView);
            nameView = itemView.findViewById(R.id.nameView);
        }
    }

}
