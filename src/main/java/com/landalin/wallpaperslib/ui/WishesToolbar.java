/*
 * Fills the editor's three rows with views built in code: one tile per picture name, one TextView
 * per greeting fetched by GreetingsLoader, and one chip per Constants.colors entry. Every click
 * goes through the listener fields, which are read at click time, so listeners may be set after
 * construction. The public constructors differ only in where the pictures come from and whether
 * texts are loaded. show, hide and setVisisble move the whole tools panel.
 */
package com.landalin.wallpaperslib.ui;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.landalin.wallpaperslib.R;
import com.landalin.wallpaperslib.animation.Animations;
import com.landalin.wallpaperslib.data.Constants;
import com.landalin.wallpaperslib.utils.GreetingsLoader;
import com.landalin.wallpaperslib.utils.Utils;

import java.util.List;

/**
 * The card editor's picker: a row of greeting pictures, a row of greeting texts and a row of
 * tints. A picture reports its index in wishesNames, a text reports TEXT with the text, a tint
 * reports its index in Constants.colors.
 */
public class WishesToolbar {

    /**
     * Picture indexes start at 0, so -1 marks a greeting text in wishSelected.
     */
    public static final int TEXT = -1;

    public interface OnWishSelectListener {
        void wishSelected(int position, String name);
    }

    public interface OnColorSelectListener {
        void colorSelected(int index);
    }

    private OnWishSelectListener onWishSelected;
    private OnColorSelectListener onColorSelected;

    RelativeLayout tools;
    LinearLayout wishesList, greetingsList, colorsList;
    Activity activity;

    /**
     * For the sticker editor: lists the greeting pictures itself, in the asset order, and shows
     * neither texts nor the text tools.
     */
    public WishesToolbar(Activity activity) {
        this(activity, assetWishes(activity), false);
    }

    /**
     * Shows the given pictures, the greeting texts of the content server and the text tools.
     */
    public WishesToolbar(Activity activity, String[] wishesNames) {
        this(activity, wishesNames, true);
    }

    private WishesToolbar(Activity activity, String[] wishesNames, boolean withTexts) {
        this.activity = activity;
        tools = activity.findViewById(R.id.wishesToolbar);
        wishesList = activity.findViewById(R.id.wishesList);
        greetingsList = activity.findViewById(R.id.greetingsList);
        colorsList = activity.findViewById(R.id.colorsList);
        // This is 64 dp in pixels; at density 2 the tiles are 128 px and the colour chips half
        // that, 64 px.
        int size = (int) (64 * activity.getResources().getDisplayMetrics().density);
        for (int i = 0; i < wishesNames.length; i++) {
            final int index = i;
            final String name = wishesNames[i];
            ImageView tile = new ImageView(activity);
            tile.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            tile.setOnClickListener(v -> wishSelected(index, name));
            // Each name is loaded as a URI, so it must be a full address, like the asset paths
            // that assetWishes builds.
            Glide.with(activity).load(Uri.parse(name)).fitCenter().into(tile);
            wishesList.addView(tile);
        }
        // Without texts, the text tools are hidden and no greetings are requested.
        if (!withTexts) activity.findViewById(R.id.textTools).setVisibility(View.GONE);
        else {
            GreetingsLoader.loadGreetingsList(activity, "http://content-host.example/" + activity.getString(R.string.server_folder) + "/utils/" + Utils.getFileName("greetings"), new GreetingsLoader.GreetingsCallback() {
                @Override
                public void onResult(List<String> greetings) {
                    // This runs on the main thread because GreetingsLoader posts it there, so
                    // views are added directly, in the order the server gave.
                    for (String greeting : greetings) addGreeting(greeting);
                }

                @Override
                public void onError(String error) {
                }
            });
        }
        for (int i = 0; i < Constants.colors.length; i++) {
            final int index = i;
            View chip = new View(activity);
            chip.setLayoutParams(new LinearLayout.LayoutParams(size / 2, size / 2));
            chip.setBackgroundColor(Constants.colors[i]);
            chip.setOnClickListener(v -> {
                if (onColorSelected != null) onColorSelected.colorSelected(index);
            });
            colorsList.addView(chip);
        }
        // The chips are always built but stay hidden until setOnColorSelectedListener is called.
        colorsList.setVisibility(View.GONE);
    }

    private static String[] assetWishes(Activity activity) {
        // Utils.isRussian picks the folder; the asset names are then rewritten into file URIs in
        // place.
        String folder = Utils.isRussian() ? "wishes" : "wisheseng";
        String[] names = Utils.listAssetFiles(activity, folder);
        for (int i = 0; i < names.length; i++) names[i] = "file:///android_asset/" + folder + "/" + names[i];
        return names;
    }

    private void addGreeting(String greeting) {
        TextView item = new TextView(activity);
        item.setText(greeting);
        item.setMaxLines(2);
        item.setMaxWidth((int) (200 * activity.getResources().getDisplayMetrics().density));
        item.setTextColor(0xFFFFFFFF);
        // The padding is in raw pixels, unlike the dp-based width above.
        item.setPadding(16, 8, 16, 8);
        item.setOnClickListener(v -> wishSelected(TEXT, greeting));
        greetingsList.addView(item);
    }

    private void wishSelected(int position, String name) {
        if (onWishSelected != null) onWishSelected.wishSelected(position, name);
    }

    public void setOnWishSelectedListener(OnWishSelectListener listener) {
        onWishSelected = listener;
    }

    /**
     * The tint row shows only for an editor that takes tints from here.
     */
    public void setOnColorSelectedListener(OnColorSelectListener listener) {
        onColorSelected = listener;
        colorsList.setVisibility(View.VISIBLE);
    }

    public void show() {
        Animations.slideFromBottom(tools);
    }

    public void setVisisble(boolean value) {
        // Unlike show and hide, this switches at once; INVISIBLE keeps the panel's layout space.
        if (value) tools.setVisibility(View.VISIBLE);
        else tools.setVisibility(View.INVISIBLE);
    }

    public void hide() {
        Animations.slideToBottom(tools);
    }
}
