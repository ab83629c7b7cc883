/*
 * Takes parallel names and likes lists from the intent and pages through the names with
 * ViewPager2, one full-size ImageView per name loaded by Glide. The count and heart under the
 * pager follow the current page through showLikes. like() changes the flag in prefs, the count in
 * likes and the count on the server together. The edit button hands the current name to
 * AdjustActivity.
 */
package com.landalin.wallpaperslib.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.landalin.wallpaperslib.R;
import com.landalin.wallpaperslib.http.HTTPHelperKt;

import java.util.ArrayList;

/**
 * Full-size pictures of a grid, from the tapped one on: swipe through the given names, like the
 * shown one, or open it in the editor. Postcards are the names holding "cd".
 */
public class GalleryActivity extends BaseActivity {

    ArrayList<String> names;
    /**
     * Holds the counts in the same order as names; each position is read from both lists, so likes
     * must be at least as long as names.
     */
    ArrayList<Integer> likes;
    ViewPager2 pager;
    ImageButton likeButton;
    TextView likesView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        Intent intent = getIntent();
        names = intent.getStringArrayListExtra("names");
        likes = intent.getIntegerArrayListExtra("likes");
        // indexOf gives -1 for a name that is not in the list, and max turns that into the first
        // page.
        int start = Math.max(0, names.indexOf(intent.getStringExtra("img_name")));

        likeButton = findViewById(R.id.likeButton);
        likesView = findViewById(R.id.likesView);
        pager = findViewById(R.id.pager);
        pager.setAdapter(new PhotoAdapter());
        // false jumps without a smooth scroll; the callback is registered afterwards, so showLikes
        // is called for the start page directly.
        pager.setCurrentItem(start, false);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                showLikes(position);
            }
        });
        showLikes(start);

        likeButton.setOnClickListener(v -> like(pager.getCurrentItem()));
        findViewById(R.id.editButton).setOnClickListener(v -> {
            String name = names.get(pager.getCurrentItem());
            Intent in = new Intent(this, AdjustActivity.class);
            in.putExtra("current_photo_name", name);
            // Uses the same "cd" test as getImageUrl to tell the editor that the picture is a
            // postcard.
            in.putExtra("card_button_click", name.contains("cd"));
            startActivity(in);
        });
    }

    String getImageUrl(String name) {
        if (name.contains("cd")) return "http://wallpapers.example/christmas/cards/" + name;
        return "http://media-host.example/" + getString(R.string.server_folder) + "/" + name;
    }

    void showLikes(int position) {
        likesView.setText(Integer.toString(likes.get(position)));
        likeButton.setImageResource(prefs.getBoolean(names.get(position), false)
                ? R.drawable.ic_red_heart : R.drawable.ic_favorite_white);
    }

    /**
     * A tap likes the picture, a second one takes the like back; the flag is kept under the file
     * name and the new count goes to the server.
     */
    void like(int position) {
        String name = names.get(position);
        boolean liked = !prefs.getBoolean(name, false);
        // For example, with 12 likes and not yet liked, liked is true and count is 13; a second
        // tap gives false and 12 again.
        int count = likes.get(position) + (liked ? 1 : -1);
        prefs.edit().putBoolean(name, liked).apply();
        likes.set(position, count);
        // The server receives the new total rather than a change; the updated likes list stays
        // inside this activity.
        HTTPHelperKt.updateLikesOnServer(this, name, count);
        showLikes(position);
    }

    class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ImageView photo = new ImageView(parent.getContext());
            // ViewPager2 requires each page to fill the pager, hence MATCH_PARENT in both
            // directions.
            photo.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the
            // ImageView.
            return new RecyclerView.ViewHolder(photo) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Glide.with(GalleryActivity.this).load(getImageUrl(names.get(position))).into((ImageView) holder.itemView);
        }

        @Override
        public int getItemCount() {
            return names.size();
        }
    }
}
