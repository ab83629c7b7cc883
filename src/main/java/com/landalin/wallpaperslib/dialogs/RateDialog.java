/*
 * Asks the user for a star rating in a pop-up. Once a non-zero rating is confirmed, it records
 * that the app was rated, sends high ratings to the store page and closes the calling activity.
 * The framework android.app.AlertDialog is used here rather than the AppCompat one, with
 * RemoveDialogAnimation for its window.
 */
package com.landalin.wallpaperslib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.landalin.wallpaperslib.R;

public class RateDialog {
    /**
     * Ratings at or above this value open the store page, and lower ones only dismiss: 3.5
     * dismisses, while 4.0 opens the market URI.
     */
    private static final int MIN_AUTOCLOSE_RATE = 4;

    public static void show(final AppCompatActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.ResultDialog);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.rate_dialog_layout, null);
        builder.setView(dialogView);
        final Dialog alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.RemoveDialogAnimation;
        alertDialog.show();

        // Only typefaces are set on the title and message; their text is not set in this code.
        TextView textView = dialogView.findViewById(R.id.titleTextView);
        Typeface typeFace = Typeface.createFromAsset(activity.getAssets(), "fonts/CrashCTT.ttf");
        textView.setTypeface(typeFace);

        textView = dialogView.findViewById(R.id.rateMessage);
        typeFace = Typeface.createFromAsset(activity.getAssets(), "fonts/AVA_B.TTF");
        textView.setTypeface(typeFace);

        final RatingBar ratingBar = dialogView.findViewById(R.id.ratingBar);
        ratingBar.setNumStars(5);
        ratingBar.setProgress(5, true);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            }
        });

        Button okButton = dialogView.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A zero rating returns at once, leaving the dialog open and writing nothing, so
                // OK has no effect until a star is chosen.
                if (ratingBar.getRating() == 0) {
                    return;
                }
                SharedPreferences preferences = activity.getSharedPreferences("com.landalin.christmaswallpapers", Context.MODE_PRIVATE);
                // The flag is stored for every non-zero rating, low or high, before the branch on
                // MIN_AUTOCLOSE_RATE.
                preferences.edit().putBoolean("rated", true).apply();
                if (ratingBar.getRating() < MIN_AUTOCLOSE_RATE) {
                    alertDialog.dismiss();
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // A market: URI needs an app that handles it; without one nothing opens and
                    // the dialog still closes.
                    intent.setData(Uri.parse("market://details?id=" + activity.getString(R.string.pack_name)));
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                    }
                    alertDialog.dismiss();
                }
                // Both branches dismiss the dialog first and then reach this finish, so any
                // non-zero rating closes the activity.
                activity.finish();
            }
        });
    }
}
