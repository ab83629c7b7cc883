/*
 * An editing screen for one downloaded photo, which the user can then set as wallpaper or share.
 * Outside card mode, AdjustToolbar sliders rebuild the shown photo from an untouched base copy
 * held in bmp[0], applying saturation, hue and blur in turn, and the result is kept in imgBitmap.
 * In card mode, WishesToolbar places a greeting image from assets or free text into EditorView,
 * which has its own colour, outline and shadow controls, and the send button merges that layer
 * onto the photo. setImageTo records whether set or share was tapped last, and onActivityResult
 * reads it to repeat that action. onCreate must assign photo and editorView before setupButtons,
 * while both toolbars are built afterwards and are only read when a button is clicked.
 */
package com.landalin.wallpaperslib.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.landalin.adverts.Advert;
import com.landalin.wallpaperslib.R;
import com.landalin.wallpaperslib.dialogs.ColorPickerDialog;
import com.landalin.wallpaperslib.dialogs.DialogsKt;
import com.landalin.wallpaperslib.dialogs.SetWallDialog;
import com.landalin.wallpaperslib.utils.GreetingsLoader;
import com.landalin.wallpaperslib.utils.ImageHelper;
import com.landalin.wallpaperslib.utils.ImageUtilsKt;
import com.landalin.wallpaperslib.utils.Utils;
import com.landalin.wallpaperslib.view.AnimatedImageButton;
import com.landalin.wallpaperslib.view.EditorView;

import java.util.Arrays;
import java.util.List;

/**
 * Also receives colour picks for the greeting text through onColorSelected, because colorButton
 * passes the activity itself to the picker dialog.
 */
public class AdjustActivity extends BaseActivity implements ColorPicker.OnColorSelectedListener {

     ImageView                      photo;
    public EditorView               editorView;
     /**
      * Current processed photo, used by set, share and onActivityResult; the adjust listener
      * replaces it on every slider change, and reset restores it from bmp[0].
      */
     Bitmap                         imgBitmap;
     /**
      * Utils.SET_WALL after the set button and 0 after the share button; onActivityResult branches
      * on it.
      */
     int                            setImageTo;
     RelativeLayout                 buttonsLayout;
     ImageButton                    colorButton, shadowButton, outlineButton, outlineColorButton, adjustImageButton, textButton, backButton, sendButton;
     AnimatedImageButton            resetButton, setButton, shareButton;
     /**
      * Asset URIs of the greeting images, sorted; WishesToolbar is built from this array and its
      * positions are used directly as indices into it.
      */
     String[]                       wishesNames;
     WishesToolbar                  wishesToolbar;
     AdjustToolbar                  adjustToolbar;
     public Advert                  advert;
     SeekBar                        outlineSizeSeekBar;
     String                         imgName;
     /**
      * Last value of each slider; each change re-applies all three effects starting from bmp[0],
      * so the two untouched values must still hold their current settings.
      */
     float                          blurValue = 0, saturationValue = AdjustToolbar.DEFAULT_SATURATION, hueValue = 0;
     /**
      * bmp[0] is the base bitmap every adjustment starts from; it stays null until the photo
      * download completes, and the adjust listener does nothing before then.
      */
     Bitmap[]                       bmp = new Bitmap[1];
     public List<String>            greetingsList;

    /**
     * Registered in onCreate, so system back does what the back button does and opens the rate
     * dialog.
     */
    private final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            showRateDialog();
        }
    };

    /**
     * Loads the greeting image at idx (which must be a valid index into wishesNames) from assets
     * and hands it to the editor view with a flag that is false only for paths containing "t12".
     */
    private void LoadWish(int idx) {
        final String imgPath = wishesNames[idx];
        Glide.with(this).asBitmap().load(Uri.parse(imgPath))
                .into(new CustomTarget<Bitmap>() {
                    private Bitmap resource;
                    private Transition<? super Bitmap> transition;

                    @Override
                    public void onResourceReady(@NonNull Bitmap res, @Nullable Transition<? super Bitmap> transition) {
                        this.resource = res;
                        this.transition = transition;
                        boolean white = !imgPath.contains("t12");
                        // Posted: a picture Glide has in memory comes at once, before the view has a size.
                        editorView.post(() -> editorView.setImage(res, white));
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });
    }


    /**
     * Finds the controls and wires their listeners. It reads editorView.isOutline and isShadow to
     * pick each button's starting colour, so editorView must already be assigned.
     */
    private void setupButtons(boolean isCard) {
        buttonsLayout = findViewById(R.id.buttons);

        outlineSizeSeekBar = findViewById(R.id.outlineSizeSeekBar);
        outlineSizeSeekBar.setVisibility(View.GONE);
        // Outline width ranges from 0 to 50 and starts at 6; the new width is applied only when
        // the finger lifts, not while dragging.
        outlineSizeSeekBar.setMax(50);
        outlineSizeSeekBar.setProgress(6);
        outlineSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                editorView.setBorderWidth(outlineSizeSeekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {
            }
        });

        outlineButton = findViewById(R.id.outlineButton);
        // Green marks an effect that is on and grey one that is off; the same pair is used for the
        // shadow button and in hideOutline.
        if(editorView.isOutline) Utils.setButtonColor(outlineButton, 0xFF00FF00);
        else Utils.setButtonColor(outlineButton, 0xFF888888);
        // Turning the outline on shows its colour and size controls and applies the current seek
        // bar width. Turning it off hides them and sets the width to 0, while the chosen colour is
        // kept.
        outlineButton.setOnClickListener(view -> {
            editorView.isOutline = !editorView.isOutline;
            if (editorView.isOutline) {
                outlineColorButton.setVisibility(View.VISIBLE);
                outlineSizeSeekBar.setVisibility(View.VISIBLE);
                Utils.setButtonColor(outlineButton, 0xFF00FF00);
                editorView.setBorder(outlineSizeSeekBar.getProgress(), outlineColor);
            } else {
                hideOutline();
                editorView.setBorder(0, outlineColor);
            }
        });

        outlineColorButton = findViewById(R.id.outlineColorButton);
        outlineColorButton.setVisibility(View.GONE);
        outlineColorButton.setOnClickListener(view -> {
                ColorPickerDialog colorPickerDialog = new ColorPickerDialog();
                // The lambda parameter shadows the field, so this.outlineColor is needed to store
                // the pick.
                colorPickerDialog.show(AdjustActivity.this, outlineColor, outlineColor -> {
                    this.outlineColor = outlineColor;
                    editorView.setBorderColor(this.outlineColor);
                });
        });

        shadowButton = findViewById(R.id.shadowButton);
        if(editorView.isShadow) Utils.setButtonColor(shadowButton, 0xFF00FF00);
        else Utils.setButtonColor(shadowButton, 0xFF888888);
        shadowButton.setOnClickListener(view -> {
            editorView.isShadow = !editorView.isShadow;
            if (editorView.isShadow) Utils.setButtonColor(shadowButton, 0xFF00FF00);
            else Utils.setButtonColor(shadowButton, 0xFF888888);
            editorView.setShadow(editorView.isShadow);
        });

        colorButton = findViewById(R.id.colorButton);
        colorButton.setOnClickListener(view -> {
            ColorPickerDialog colorPickerDialog = new ColorPickerDialog();
            // The activity is the listener here, so the chosen colour arrives in onColorSelected.
            colorPickerDialog.show(AdjustActivity.this, wishColor, this);
        });

        textButton = findViewById(R.id.textButton);
        textButton.setOnClickListener(view -> {
            adjustToolbar.hide();
            wishesToolbar.show();
        });

        adjustImageButton = findViewById(R.id.adjustImageButton);
        adjustImageButton.setOnClickListener(view -> {
            adjustToolbar.show();
            wishesToolbar.hide();
        });

        // Card mode makes the button row INVISIBLE, so it still takes up its layout space.
        // Otherwise the row is shown but the text button is GONE.
        if (isCard){
            buttonsLayout.setVisibility(View.INVISIBLE);
        }else {
            buttonsLayout.setVisibility(View.VISIBLE);
            textButton.setVisibility(View.GONE);
        }

        //backButton
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(view -> {
            showRateDialog();
        });


        //resetButton
        resetButton = findViewById(R.id.resetButton);
        // Restores the default slider values and the toolbar, then shows the base bitmap again
        // without reprocessing it.
        resetButton.setOnClickListener(view -> {
            blurValue = 0;
            saturationValue = AdjustToolbar.DEFAULT_SATURATION;
            hueValue = 0;

            adjustToolbar.reset();

            imgBitmap = bmp[0];
            photo.setImageBitmap(imgBitmap);
        });

        //setButton
        setButton = findViewById(R.id.setButton);
        setButton.setOnClickListener(view -> {
            // Recording SET_WALL here makes a later onActivityResult open the wallpaper dialog
            // again.
            setImageTo = Utils.SET_WALL;
            SetWallDialog dialog = new SetWallDialog(this, imgBitmap);
            dialog.show();
        });

        shareButton = findViewById(R.id.shareButton);
        shareButton.setOnClickListener(view -> {
            shareButton.tap();
            setImageTo = 0;
            ImageUtilsKt.shareImageFromBitmap(this, imgBitmap);
        });


        sendButton = findViewById(R.id.sendButton);

        // Only card mode makes this visible; the click listener also returns early outside card
        // mode.
        if (isCard){
            sendButton.setVisibility(View.VISIBLE);
        }

        sendButton.setOnClickListener(view -> {
            if (!isCard) return;

            // Snapshot of the editor layer (greeting image or text) as currently drawn.
            Bitmap textbmp = Utils.getBmpFromView(editorView);

            // Get the x, y location over the photo and store it in the location[] array
            // location[0] = x, location[1] = y.
            int[] location = {(int) (editorView.getX() - photo.getX()), (int) (editorView.getY() - photo.getY())};

            Log.e("values= ", Integer.toString(location[0]) + ", " + Integer.toString(location[1]));

            // Both snapshots are taken from the views, so they and the offsets are in on-screen
            // pixels, not the downloaded bitmap's. For example, an editor at x=120 over a photo at
            // x=20 is drawn 100 pixels in.
            Bitmap photoBitmap = Utils.getBmpFromView(photo);

            // The text layer is drawn onto the photo at the editor's position over it and its
            // rotation, so the shared image matches what is shown.
            Bitmap sendBitmap = Utils.concatBitmap(photoBitmap, textbmp, location[0], location[1], editorView.getRotation());

            ImageUtilsKt.shareImageFromBitmap(this, sendBitmap);
        });

    }

    /**
     * Resets only the outline controls to their off look. The caller must change
     * editorView.isOutline and the border itself, as the outline button does.
     */
    public void hideOutline() {
        outlineColorButton.setVisibility(View.GONE);
        outlineSizeSeekBar.setVisibility(View.GONE);
        Utils.setButtonColor(outlineButton, 0xFF888888);
    }

    /**
     * Reacts to every result, whatever its requestCode or resultCode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("Tag: ", "onActivityResult");
        // A value of 101 (the set button was tapped last) reopens the wallpaper dialog. Any other
        // value shares the current bitmap.
        if (setImageTo == Utils.SET_WALL){
            SetWallDialog dialog = new SetWallDialog(this, imgBitmap);
            dialog.show();
        }else{
            ImageUtilsKt.shareImageFromBitmap(this, imgBitmap);
        }
    }

    /**
     * super hands the event to the OnBackPressedDispatcher, which runs backPressedCallback while
     * that callback is enabled.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Starting colours, green for the greeting text and white for its outline; each is passed to
     * its picker as the colour it opens on.
     */
    public int wishColor = 0xFF00FF00;
    public int outlineColor = 0xFFFFFFFF;
    @Override
    public void onColorSelected(int color) {
        this.wishColor = color;
        editorView.setColor(this.wishColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adjust_activity_layout);
        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
        advert = new Advert(this);
        advert.showBanner();
        // Greetings arrive asynchronously, so greetingsList stays null until onResult runs; a
        // failure only shows a toast.
        final String fileName = Utils.getFileName("greetings");
        GreetingsLoader.loadGreetingsList(this, "http://content-host.example/" + getString(R.string.server_folder) + "/utils/" + fileName, new GreetingsLoader.GreetingsCallback() {
            @Override
            public void onResult(List<String> greetings) {
                greetingsList = greetings;
            }

            @Override
            public void onError(String error) {
                Toast.makeText(AdjustActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });

        photo = findViewById(R.id.photo);
        editorView = findViewById(R.id.editorView);
        editorView.setClickable(true);
        editorView.setEnabled(true);
        editorView.setFocusable(true);
        editorView.setFocusableInTouchMode(true);
        editorView.setSoundEffectsEnabled(false);

        // The extras must be present; if the key is absent, getBoolean returns false and the
        // screen opens in adjust mode.
        boolean isCard = getIntent().getExtras().getBoolean("card_button_click");

        Log.e("isCard=", Boolean.toString(isCard));

        // The asset folder depends on language. Each name gets the same folder prefix before
        // sorting, so index 0 is the first file name in alphabetical order.
        wishesNames = Utils.listAssetFiles(this, Utils.isRussian() ? "wishes" : "wisheseng");

        for (int i = 0; i < wishesNames.length; i++) {
            if (Utils.isRussian())
                wishesNames[i] = "file:///android_asset/wishes/" + wishesNames[i];
            else
                wishesNames[i] = "file:///android_asset/wisheseng/" + wishesNames[i];
            Log.e("wishName" + Integer.toString(i), wishesNames[i]);
        }
        Arrays.sort(wishesNames);

        if (isCard) {
            // The zoom hint appears only once, tracked by the "zoom_showed" flag in prefs.
            if (!prefs.getBoolean("zoom_showed", false)) {
                prefs.edit().putBoolean("zoom_showed", true).apply();
                DialogsKt.showInfoDialog(this, getString(R.string.dialog_advise_title), getString(R.string.zoom_message), R.drawable.ic_info);
            }
            // Starts on the first greeting picture of the sorted list.
            LoadWish(0);
        }

        // Names containing "cd" are loaded from the christmas cards path instead of the app's
        // server folder.
        imgName = getIntent().getExtras().getString("current_photo_name");
        String fullImgPath = "http://content-host.example/" + getString(R.string.server_folder) + "/" + imgName;

        if (imgName.contains("cd"))
            fullImgPath = "http://content-host.example/christmas/cards/" + imgName;

        Glide.with(this).asBitmap().load(fullImgPath)
                .into(new CustomTarget<Bitmap>() {
                    private Bitmap resource;
                    private Transition<? super Bitmap> transition;

                    @Override
                    public void onResourceReady(@NonNull Bitmap res, @Nullable Transition<? super Bitmap> transition) {
                        resource = res;
                        this.transition = transition;
                        // The result becomes both the base for adjustments and the image currently
                        // shown.
                        bmp[0] = Bitmap.createBitmap(resource);
                        imgBitmap = bmp[0];
                        photo.setImageBitmap(imgBitmap);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });

        setupButtons(isCard);

        adjustToolbar = new AdjustToolbar(this);
        // The adjust toolbar is visible only outside card mode and the wishes toolbar only in card
        // mode, matching the button row set up above.
        adjustToolbar.setVisisble(!isCard);
        // Each change rebuilds the image from bmp[0] so effects do not pile up. For example,
        // saturation 0.5 with hue 30 and blur 4 gives saturation(bmp0, 0.5), then hue 30, then
        // blur with radius 0.4, because blur values are scaled by 0.1.
        adjustToolbar.setOnValueChangeListener((buttonId, value) -> {
            if (bmp[0] == null) return;

            switch (buttonId) {
                case AdjustToolbar.BLUR:
                    Log.e("AdjustToolbar= ", "BLUR");
                    blurValue = value;
                    imgBitmap = ImageHelper.saturation(bmp[0], saturationValue);
                    imgBitmap = ImageHelper.adjustHue(imgBitmap, (int)hueValue);
                    imgBitmap = ImageHelper.blur(this, imgBitmap, value * 0.1f);
                    break;
                case AdjustToolbar.SATURATION:
                    Log.e("AdjustToolbar= ", "SATURATION");
                    saturationValue = value;
                    imgBitmap = ImageHelper.saturation(bmp[0], value);
                    imgBitmap = ImageHelper.adjustHue(imgBitmap, (int)hueValue);
                    imgBitmap = ImageHelper.blur(this, imgBitmap, blurValue * 0.1f);
                    break;
                // In this branch blur is applied before hue, while the other two branches apply
                // hue first.
                case AdjustToolbar.HUE:
                    Log.e("AdjustToolbar= ", "HUE");
                    hueValue = value;
                    imgBitmap = ImageHelper.saturation(bmp[0], saturationValue);
                    imgBitmap = ImageHelper.blur(this, imgBitmap, blurValue * 0.1f);
                    imgBitmap = ImageHelper.adjustHue(imgBitmap, (int)value);
                    break;
                default:
                    break;
            }
            // The shown bitmap is also the one that set, share and onActivityResult use.
            photo.setImageBitmap(imgBitmap);
        });

        wishesToolbar = new WishesToolbar(this, wishesNames);
        wishesToolbar.setVisisble(isCard);
        // Non-negative positions index wishesNames. Any other position puts the supplied text into
        // the editor.
        wishesToolbar.setOnWishSelectedListener((position, text) -> {
            // An index loads that greeting image; WishesToolbar.TEXT (-1) means free text.
            if(position >= 0) LoadWish(position);
            else editorView.setText(text);
        });



    }


}
