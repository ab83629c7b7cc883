/*
 * Shows one wallpaper downloaded from the server and lets the user either tune it with blur,
 * saturation and hue sliders or, in card mode, lay a wish picture from the app's assets over it
 * and share the combined image. The intent extra card_button_click picks the mode and decides
 * which toolbar and which buttons are visible. The untouched download is kept in bmp[0], and every
 * slider change rebuilds imgBitmap from it using all three current values, so effects are never
 * stacked. The set, share and result handlers all act on imgBitmap, the last image put into the
 * photo view.
 */
package com.landalin.wallpaperslib.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.landalin.adverts.Advert;
import com.landalin.wallpaperslib.R;
import com.landalin.wallpaperslib.data.Constants;
import com.landalin.wallpaperslib.dialogs.Dialogs;
import com.landalin.wallpaperslib.dialogs.DialogsKt;
import com.landalin.wallpaperslib.dialogs.SetWallDialog;
import com.landalin.wallpaperslib.utils.ImageHelper;
import com.landalin.wallpaperslib.utils.ImageUtilsKt;
import com.landalin.wallpaperslib.utils.MyZoomedView;
import com.landalin.wallpaperslib.utils.Utils;
import com.landalin.wallpaperslib.view.AnimatedImageButton;

public class AdjustActivityNew extends BaseActivity {
    /**
     * Holds the bitmap delivered by Glide; it stays null until the download finishes, and the
     * slider listener returns early while it is.
     */
    Bitmap[] bmp = new Bitmap[1];
    String imgName;
    AdjustToolbar adjustToolbar;
    WishesToolbar wishesToolbar;
    ImageView photo;
    /**
     * The edited image currently shown in photo; it is what the set and share actions hand on.
     */
    Bitmap imgBitmap;
    ImageButton backButton, adjustImageButton, textButton, sendButton;
    /**
     * Remembers whether set or share was tapped last, so onActivityResult knows which one to
     * repeat.
     */
    int setImageTo;
    /**
     * Current slider values, all reapplied on each change; saturation starts at the slider's
     * neutral middle of 100.
     */
    float blurValue = 0f, saturationValue = AdjustToolbar.DEFAULT_SATURATION, hueValue = 0;
    MyZoomedView wishView;
    AnimatedImageButton resetButton, setButton, shareButton;
    RelativeLayout buttonsLayout;
    /**
     * Full asset URIs of the wish pictures; a wishId from WishesToolbar indexes straight into this
     * array.
     */
    String[] wishesNames;
    public Advert advert;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adjust_activity_layout);
        advert = new Advert(this);
        advert.showBanner();
        photo = findViewById(R.id.photo);

        // getExtras() is used without a check, so the launching intent must carry extras,
        // including current_photo_name read below.
        boolean isCard = getIntent().getExtras().getBoolean("card_button_click");
        Log.e("isCard=", Boolean.toString(isCard));

         wishView = findViewById(R.id.wishView);
         wishView.setClickable(true);
         wishView.setEnabled(true);
         wishView.setFocusable(true);
         wishView.setFocusableInTouchMode(true);
         // The 500 by 500 size is committed with setLayoutParams only in card mode; in the other
         // mode the view is hidden.
         ViewGroup.LayoutParams params = wishView.getLayoutParams();
         params.width = 500;
         params.height = 500;

        wishesNames = Utils.listAssetFiles(this, Utils.isRussian() ? "wishes" : "wisheseng");
        for (int i = 0; i < wishesNames.length; i++) {
            if (Utils.isRussian()) wishesNames[i] = "file:///android_asset/wishes/" + wishesNames[i];
            else wishesNames[i] = "file:///android_asset/wisheseng/" + wishesNames[i];

            Log.e("wishName" + Integer.toString(i), wishesNames[i]);
        }


        if (isCard) {
            // The zoom hint appears once per install because the flag is written before the dialog
            // opens.
            if (!prefs.getBoolean("zoom_showed", false)) {
                prefs.edit().putBoolean("zoom_showed", true).apply();
                DialogsKt.showInfoDialog(this, getString(R.string.dialog_advise_title), getString(R.string.zoom_message), R.drawable.ic_info);
            }

            wishView.setLayoutParams(params);

            // Starts with the first wish, so card mode needs at least one file in the wish folder.
            String imageUri = wishesNames[0];
            Glide.with(this)
                    .load(Uri.parse(imageUri))
                    .fitCenter()
                    .into(wishView);
        } else {
            wishView.setVisibility(View.INVISIBLE);
        }

        imgName = getIntent().getExtras().getString("current_photo_name");

        // Builds the download URL from the server folder string resource and the photo name passed
        // in the intent.
        String strURL = "http://wallpapers.example/" + getString(R.string.server_folder) + "/" + imgName;
        Glide.with(this)
                .asBitmap()
                .load(strURL)
                .into(new CustomTarget<Bitmap>() {
                    private Bitmap resource;
                    private Transition<? super Bitmap> transition;

                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        this.resource = resource;
                        this.transition = transition;
                        // Stores the result in bmp[0] as the base for every later edit and shows
                        // it unedited.
                        bmp[0] = Bitmap.createBitmap(resource);
                        imgBitmap = bmp[0];
                        photo.setImageBitmap(imgBitmap);
                    }

                    // a place to reset the view if needed.
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });

        // setupButtons runs before the toolbars are created; its click lambdas read adjustToolbar
        // and wishesToolbar only when tapped, by which time both exist.
        setupButtons(imgName, isCard);
        adjustToolbar = new AdjustToolbar(this);
        adjustToolbar.setVisisble(!isCard);
        // Each change starts again from bmp[0] and reapplies all three current values, so moving
        // one slider does not compound earlier edits.
        adjustToolbar.setOnValueChangeListener((id, value) -> {
            if (bmp[0] == null) return;
            switch (id) {
                case AdjustToolbar.BLUR:
                    Log.e("AdjustToolbar= ", "BLUR");
                    Log.e("wishView.getWidth= ", Integer.toString(wishView.getWidth()));
                    this.blurValue = value;

                    imgBitmap = ImageHelper.saturation(bmp[0], saturationValue);
                    // The cast drops any fraction; hue progress is whole steps from 0 to 180.
                    imgBitmap = ImageHelper.adjustHue(imgBitmap, (int) hueValue);
                    // Slider units are scaled down tenfold: progress 250, the maximum, gives a
                    // blur argument of 25.
                    imgBitmap = ImageHelper.blur(this, imgBitmap, value * 0.1f);

                    break;
                case AdjustToolbar.SATURATION:
                    Log.e("AdjustToolbar= ", "SATURATION");
                    this.saturationValue = value;

                    imgBitmap = ImageHelper.saturation(bmp[0], value);
                    imgBitmap = ImageHelper.adjustHue(imgBitmap, (int) hueValue);
                    imgBitmap = ImageHelper.blur(this, imgBitmap, blurValue * 0.1f);
                    break;
                case AdjustToolbar.HUE:
                    Log.e("AdjustToolbar= ", "HUE");
                    this.hueValue = value;

                    imgBitmap = ImageHelper.saturation(bmp[0], saturationValue);
                    imgBitmap = ImageHelper.blur(this, imgBitmap, blurValue * 0.1f);
                    imgBitmap = ImageHelper.adjustHue(imgBitmap, (int) value);
                    break;
            }
            photo.setImageBitmap(imgBitmap);
        });

        wishesToolbar = new WishesToolbar(this);
        wishesToolbar.setVisisble(isCard);
        // Loads the wish picked in the toolbar into the overlay by its index in wishesNames.
        wishesToolbar.setOnWishSelectedListener((wishId, url) -> {
                String imageUri = wishesNames[wishId];
                Glide.with(this)
                        .load(Uri.parse(imageUri))
                        .fitCenter()
                        .into(wishView);
        });

        wishesToolbar.setOnColorSelectedListener(color -> {
            // color is an index into Constants.colors, used to tint the wish picture.
            wishView.setColorFilter(Constants.colors[color]);
        });

        if (isCard) {
            if (wishView == null) Log.e("wishView= ", "NULL");
        }
    }

    private void setupButtons(String imageName, boolean isCard) {
        buttonsLayout = findViewById(R.id.buttons);

        textButton = findViewById(R.id.textButton);
        textButton.setOnClickListener(v -> {
            adjustToolbar.hide();
            wishesToolbar.show();
        });

        adjustImageButton = findViewById(R.id.adjustImageButton);
        adjustImageButton.setOnClickListener(v -> {
            adjustToolbar.show();
            wishesToolbar.hide();
        });
        // Card mode hides the edit button row and shows only the send button; the other mode shows
        // the row without the text button.
        if (isCard) buttonsLayout.setVisibility(View.INVISIBLE);
        else {
            buttonsLayout.setVisibility(View.VISIBLE);
            textButton.setVisibility(View.GONE);
        }
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(
                v -> {
            boolean rated = prefs.getBoolean("rated", false);
            Log.i("rated= ", Boolean.toString(rated));
            // The rate dialog appears only while the app is not yet rated and only for market 102;
            // otherwise the screen closes with its exit transition.
            if (!rated && Constants.market == 102) {
                Dialogs.newRateDialog(this);
            } else {
                finishAfterTransition();
            }
                });
        resetButton = findViewById(R.id.resetButton);
        resetButton.setOnClickListener(arg0 -> {

            // Fields are reset before the sliders, so any progress callbacks fired by reset()
            // rebuild with default values; imgBitmap is then pointed back at the original
            // regardless.
            blurValue = 0;
            saturationValue = AdjustToolbar.DEFAULT_SATURATION;
            hueValue = 0;

            adjustToolbar.reset();
            imgBitmap = bmp[0];
            photo.setImageBitmap(imgBitmap);
        });
        setButton = findViewById(R.id.setButton);
        setButton.setOnClickListener(arg0 -> {
            // Recorded so onActivityResult reopens the set dialog instead of sharing.
            setImageTo = Utils.SET_WALL;
            SetWallDialog setDialog = new SetWallDialog(this, imgBitmap);
            setDialog.show();
        });
        shareButton = findViewById(R.id.shareButton);
        shareButton.setOnClickListener(arg0 -> {
            shareButton.tap();
            // Zero sends onActivityResult down its share branch.
            setImageTo = 0;
            ImageUtilsKt.shareImageFromBitmap(this,imgBitmap);
        });
        sendButton = findViewById(R.id.sendButton);
        if(isCard)sendButton.setVisibility(View.VISIBLE);
        sendButton.setOnClickListener(arg0 -> {
            if(wishView==null) return;
            // Captures the wish view and the photo as bitmaps through Utils before joining them.
            Bitmap wishViewBmp = Utils.getBmpFromView(wishView);
            // position of the wish view over the photo, unturned (concatBitmap turns it)
            int[] values = {(int) (wishView.getX() - photo.getX()), (int) (wishView.getY() - photo.getY())};
            Log.e("values= ", Integer.toString(values[0])+", "+Integer.toString(values[1]));
            Bitmap imgBmp = Utils.getBmpFromView(photo);
            // Glues the wish image onto the photo at the wish view's position over it and current
            // rotation, so the shared picture matches what is shown.
            Bitmap resultImg = Utils.concatBitmap(imgBmp, wishViewBmp, values[0], values[1],wishView.getRotation());
            ImageUtilsKt.shareImageFromBitmap(this,resultImg);
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for any returned request, whatever requestCode or resultCode it carries.
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("Tag: ", "onActivityResult");
        // setImageTo 101 (the set button was tapped last) reopens the set-wallpaper dialog when the
        // activity comes back; any other value shares the current image instead.
        if(setImageTo==Utils.SET_WALL){
            SetWallDialog setDialog = new SetWallDialog(this, imgBitmap);
            setDialog.show();
        }
        else{
          ImageUtilsKt.shareImageFromBitmap(this,imgBitmap);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
