/*
 * Static helpers that build and show the app's alert dialogs. Custom-layout dialogs cover a gift
 * hint, extra attempts through a rewarded ad, rating the app and promoting the postcards app.
 * Plain builder dialogs cover missing internet, app settings, information and entering a custom
 * wish text. The custom-layout ones share one pattern: inflate a layout, set it on a builder
 * styled with R.style.AlertDialog, create, make the window background transparent, set the window
 * animation, show, then find views in the inflated layout and attach listeners. Rating results are
 * kept as a "rated" flag in a private SharedPreferences file.
 */
package com.landalin.wallpaperslib.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;

import com.landalin.adverts.Advert;
import com.landalin.adverts.MarketUtilsKt;
import com.landalin.wallpaperslib.R;
import com.landalin.wallpaperslib.ui.AdjustActivity;
import com.landalin.wallpaperslib.ui.CardsActivity;
import com.landalin.wallpaperslib.ui.GiftActivity;
import com.landalin.wallpaperslib.utils.Utils;

import java.util.Objects;

public class Dialogs {

    public Dialogs(){

    }

    public void showColorPickerDialog(Activity activity) {
        
    }

    /**
     * Shows an information dialog whose only button dismisses it.
     */
    public static void giftAdviseDialog(final Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialog);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.gift_advise_dialog_layout, null);
        builder.setView(dialogView);
        // The window is set up on the created Dialog before show(). The transparent drawable
        // replaces the default window background, so only the inflated layout's own background is
        // visible.
        final Dialog alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.RemoveDialogAnimation;
        alertDialog.show();

        TextView titleTextView = dialogView.findViewById(R.id.titleTextView);
        // The title font is loaded from assets on every call; if the asset file is missing,
        // createFromAsset throws.
        Typeface myFont = Typeface.createFromAsset(activity.getAssets(), "fonts/CrashCTT.ttf");
        titleTextView.setTypeface(myFont);

        Button okButton = dialogView.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Offers more attempts in return for watching a rewarded ad. The activity's tryCount is
     * changed directly and then persisted with saveTryCount.
     */
    public static void addAttemptsDialog(final GiftActivity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialog);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.show_ads_dialog_layout, null);
        builder.setView(dialogView);
        final Dialog alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.RemoveDialogAnimation;
        alertDialog.show();

        // The rewarded ad is prepared when the dialog opens so that pressing yes can show it. The
        // dialog stays open until the reward callback arrives.
        Advert advert = new Advert(activity);
        advert.initRewardedAds(new Advert.OnRewardedCallback() {
            @Override
            public void onRewarded(int amount) {
                // Reward resets the attempts to 3
                activity.tryCount=3;
                activity.saveTryCount();
                alertDialog.dismiss();
            }
        });

        TextView titleTextView = dialogView.findViewById(R.id.titleTextView);
        Typeface myFont = Typeface.createFromAsset(activity.getAssets(), "fonts/CrashCTT.ttf");
        titleTextView.setTypeface(myFont);

        Button yesButton = dialogView.findViewById(R.id.yesButton);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                advert.showRewardedAd();
            }
        });

        Button noButton = dialogView.findViewById(R.id.noButton);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declining shows an interstitial ad instead and closes the dialog without
                // changing tryCount.
                advert.showInterstitial(true);
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Tells the user there is no internet connection; OK starts the system Wi-Fi network picker
     * through its intent action string.
     */
    static public void  internetDialog(Activity activity)
    {
        // prepare an argument activity context with a style
        ContextThemeWrapper ctw = new ContextThemeWrapper(activity, R.style.AlertDialog);

        AlertDialog.Builder alert = new AlertDialog.Builder(ctw);

        alert.setTitle(activity.getString(R.string.dialog_internet_title));
        alert.setMessage(activity.getString(R.string.dialog_internet_message));

        alert.setPositiveButton("Ok", (dialog, id) -> {
            // Go to wifi settings
            activity.startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
        });
        alert.show();
    }

    /**
     * Asks for a star rating. A rating of zero keeps the dialog open. Any other value marks the
     * app as rated and finishes the calling activity, and a rating of 4 or more first opens the
     * app's page in the store named by Advert.appStore.
     */
    public static void newRateDialog(final Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialog);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.rate_dialog_layout, null);

        builder.setView(dialogView);
        final Dialog alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.RemoveDialogAnimation;
        alertDialog.show();

        TextView titleTextView = dialogView.findViewById(R.id.titleTextView);
        Typeface myFont = Typeface.createFromAsset(activity.getAssets(), "fonts/CrashCTT.ttf");
        titleTextView.setTypeface(myFont);

        RatingBar ratingBar = dialogView.findViewById(R.id.ratingBar);
        ratingBar.setNumStars(5);
        ratingBar.setProgress(10, true);
        ratingBar.setOnRatingBarChangeListener((ratingBar1, v, b) -> {

        });

        Button okButton = dialogView.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // check to rate if rate is zero add nothing and leave dialog opened
                if (ratingBar.getRating() == 0) return;

                // remember that the app has been rated
                SharedPreferences prefs = activity.getSharedPreferences("com.landalin.christmaswallpapers", Context.MODE_PRIVATE);
                // apply() saves the flag in the background without blocking the click handler.
                prefs.edit().putBoolean("rated",true).apply();

                // if rate greater or equal 4 go to the store
                if(ratingBar.getRating() < 4) {
                    alertDialog.dismiss();
                } else {
                    // Store matching ignores case, so "playmarket" and "PLAYMARKET" open the same
                    // store. Any other value opens no store and only dismisses the dialog.
                    if (Advert.appStore.equalsIgnoreCase("PLAYMARKET")){
                        MarketUtilsKt.openGooglePlay(activity, activity.getPackageName());
                    } else if (Advert.appStore.equalsIgnoreCase("RUSTORE")){
                        MarketUtilsKt.openRuStore(activity,activity.getPackageName());
                    }
                    alertDialog.dismiss();
                }
                // Reached for every non-zero rating, so the calling activity closes whether or not
                // a store was opened.
                activity.finish();
            }
        });

    }

    /**
     * Points the user to the app's system details screen, whose message comes from the settings
     * strings. The negative button shows the no-permissions toast instead.
     */
    public static void  toSettingsDialog(Activity activity)
    {
        // prepare an argument activity context with a style
        ContextThemeWrapper ctw = new ContextThemeWrapper(activity, R.style.AlertDialog);

        AlertDialog.Builder alert = new AlertDialog.Builder(ctw);

        alert.setTitle(activity.getString(R.string.dialog_settings_title));
        alert.setMessage(activity.getString(R.string.dialog_settings_message));

        alert.setPositiveButton("Ok", (dialog, id) -> {
            // Go to app settings
            Intent i = new Intent();

            i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package comes from a string resource rather than from activity.getPackageName(),
            // so that resource must hold the installed package id for the right screen to open.
            i.setData(Uri.parse("package:" + activity.getString(R.string.package_name)));

            // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack
            // and out of the recents list once the user leaves it.
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            // Request code 1 lets the calling activity recognise this return in onActivityResult.
            activity.startActivityForResult(i,1);
            dialog.dismiss();

        });

        alert.setNegativeButton("Ok", (dialog, id) -> {
            Toast.makeText(activity, activity.getString(R.string.no_permissions), Toast.LENGTH_LONG).show();
            dialog.dismiss();
        });

        alert.show();
    }
    
    /**
     * Rating dialog variant that reuses the rating layout. It leaves the title font unchanged,
     * starts with no stars selected, and for high ratings opens the listing through
     * Utils.openAppInGooglePlay.
     */
    @SuppressLint("CommitPrefEdits")
    public static void permisDialog(final Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialog);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.rate_dialog_layout, null);

        builder.setView(dialogView);
        final Dialog alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.RemoveDialogAnimation;
        alertDialog.show();

        RatingBar ratingBar = dialogView.findViewById(R.id.ratingBar);
        ratingBar.setNumStars(5);
        ratingBar.setProgress(0, true);
        ratingBar.setOnRatingBarChangeListener((ratingBar1, v, b) -> {

        });

        Button okButton = dialogView.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("CommitPrefEdits")
            @Override
            public void onClick(View view) {

                // check to rate if rate is zero add nothing and leave dialog opened
                if (ratingBar.getRating() == 0) return;

                // remember that the app has been rated
                SharedPreferences prefs = activity.getSharedPreferences("com.landalin.christmaswallpapers", Context.MODE_PRIVATE);
                // commit() writes synchronously, so the flag is stored before the activity
                // finishes below.
                prefs.edit().putBoolean("rated",true).commit();

                // if rate greater or equal 4 go to google markets
                if(ratingBar.getRating() < 4) {
                    alertDialog.dismiss();
                } else {
                    Utils.openAppInGooglePlay(activity,activity.getString(R.string.package_name));
                    alertDialog.dismiss();
                }
                activity.finish();
            }
        });

    }

    /**
     * Shows a plain title and message with one OK button that only dismisses the dialog.
     */
    public static void infoDialog(Activity activity, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialog));
        AlertDialog dialog;
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog = builder.create();
        dialog.show();
    }


    /**
     * Invites the user to the separate postcards app: yes opens its store listing by a fixed
     * package id, and no opens CardsActivity instead.
     */
    public static void postcardsDialog(final Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialog);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.postcards_dialog_layout, null);
        builder.setView(dialogView);
        final Dialog alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.RemoveDialogAnimation;
        alertDialog.show();

        TextView titleTextView = dialogView.findViewById(R.id.titleTextView);
        Typeface myFont = Typeface.createFromAsset(activity.getAssets(), "fonts/CrashCTT.ttf");
        titleTextView.setTypeface(myFont);

        Button yesButton = dialogView.findViewById(R.id.yesButton);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Here store names are compared case-sensitively with Objects.equals, so unlike
                // newRateDialog a value such as "playmarket" opens no store. The dialog is
                // dismissed either way.
                if (Objects.equals(Advert.appStore, "PLAYMARKET")){
                    MarketUtilsKt.openGooglePlay(activity, "com.landalin.postcards");
                } else if (Objects.equals(Advert.appStore, "RUSTORE")) {
                    MarketUtilsKt.openRuStore(activity, "com.landalin.postcards");
                }
                alertDialog.dismiss();
            }
        });

        Button noButton = dialogView.findViewById(R.id.noButton);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, CardsActivity.class);
                activity.startActivity(intent);
                alertDialog.dismiss();
            }
        });
    }
    /**
     * Prompts for the wish text shown in the editor. previousText must not be null because
     * isEmpty() is called on it, and an empty value shows the default your_text string instead.
     */
    public static void showCustomTextDialog(AdjustActivity activity, String previousText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.input_your_wish));

        // Создаем поле ввода
        final EditText input = new EditText(activity);
        // По умолчанию подставляем ваш собственный текст или текущий
        input.setText(previousText.isEmpty() ? activity.getString(R.string.your_text) : previousText);
        // setPadding takes pixels, so this inner spacing does not scale with screen density.
        input.setPadding(40, 30, 40, 30); // небольшие отступы внутри окна для красоты

        builder.setView(input);

        // Кнопка ОК
        builder.setPositiveButton("OK", (dialog, which) -> {
            // The input is trimmed, so text made only of spaces counts as empty and leaves both
            // the editor and the wish text unchanged.
            String newText = input.getText().toString().trim();
            if (!newText.isEmpty()) {
                // The editor view and Utils' custom wish text are given the same value.
                activity.editorView.setText(newText);
                Utils.setCustomWishText(newText);
            }
        });

        // Кнопка Отмена
        builder.setNegativeButton("Отмена", (dialog, which) -> {
            dialog.cancel();
        });

        builder.show();
    }
}
