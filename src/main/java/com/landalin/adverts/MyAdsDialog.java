/*
 * Shows a modal promotion of another app built from one MyAdsData. The layout is inflated and the
 * dialog is shown, then the title, message, icon and fonts are set on the inflated views. The
 * download button opens the app's store page, chosen by Advert.appStore, and both buttons dismiss
 * the dialog.
 */
package com.landalin.adverts;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Objects;

public class MyAdsDialog {

    public static void show(Activity activity, MyAdsData data) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.ResultDialog);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.my_ads_dialog_layout, null);
        builder.setView(dialogLayout);
        final AlertDialog dialog = builder.create();
        // A transparent window background leaves only the layout's own drawing visible around the
        // content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.getWindow().getAttributes().windowAnimations = R.style.ResultDialogAnimation;
        // The views are filled after show(). This works because they are looked up on
        // dialogLayout, which was inflated earlier and set as the dialog's view.
        dialog.show();

        Typeface typefaceCTT = Typeface.createFromAsset(activity.getAssets(), "fonts/CrashCTT.ttf");
        TextView title = dialogLayout.findViewById(R.id.dayTitleView);
        title.setText(data.title);
        title.setTypeface(typefaceCTT);

        Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/arial-narrow.ttf");
        TextView message = dialogLayout.findViewById(R.id.messageView);
        message.setText(data.message);
        message.setTypeface(typeface);

        ImageView adsImage = dialogLayout.findViewById(R.id.adsImage);
        adsImage.setImageDrawable(data.icon);

        Button yesButton = dialogLayout.findViewById(R.id.downloadButton);
        yesButton.setClickable(true);
        yesButton.setOnClickListener(v -> {
            // Only PLAYMARKET and RUSTORE open a store, each getting packName as the app id. Any
            // other appStore value, such as SAMSUNG, only dismisses the dialog.
            if (Objects.equals(Advert.appStore, Advert.PLAYMARKET)) { // Проверка по переменной
                MarketUtilsKt.openGooglePlay(activity, data.packName);
            } else if (Objects.equals(Advert.appStore, Advert.RUSTORE)) { // Проверка по переменной
                MarketUtilsKt.openRuStore(activity, data.packName);
            }
            dialog.dismiss();
        });

        Button noButton = dialogLayout.findViewById(R.id.noButton);
        noButton.setClickable(true);
        noButton.setOnClickListener(v -> dialog.dismiss());
    }

}
