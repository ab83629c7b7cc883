/*
 * Shows a rules pop-up in the shared advise layout and keeps two flags in the preferences file
 * named by R.string.prefs_name. One is keyed by the icon id as a string and is set as soon as the
 * dialog is shown. The other, "rules_dialog_showed", is set only when OK is pressed, so closing
 * the dialog any other way leaves it unset.
 */
package com.landalin.wallpaperslib.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.landalin.wallpaperslib.R;

public class RulesDialog {
    public static void show(AppCompatActivity activity, String title, String message, int iconRes) {
        SharedPreferences preferences = activity.getSharedPreferences(activity.getString(R.string.prefs_name), Context.MODE_PRIVATE);
        preferences.edit().putBoolean(String.valueOf(iconRes), true).apply();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.ResultDialog);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.advise_dialog_layout, null);
        alertDialogBuilder.setView(dialogView);
        final Dialog alertDialog = alertDialogBuilder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.ResultDialogAnimation;
        alertDialog.show();

        Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/CrashCTT.ttf");
        TextView tv_title = dialogView.findViewById(R.id.titleView);
        tv_title.setText(title);
        tv_title.setTypeface(typeface);

        typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Light.ttf");
        TextView tv_message = dialogView.findViewById(R.id.messageView);
        tv_message.setText(message);
        tv_message.setTypeface(typeface);
        // COMPLEX_UNIT_DIP sizes the message in density-independent pixels, so the size of 20 does
        // not follow the user's font-scale setting as sp would.
        tv_message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

        ImageView imageView = dialogView.findViewById(R.id.adviseIcon);
        // An iconRes of 0 leaves the layout's default image in place rather than hiding the view.
        if (iconRes != 0)
            imageView.setImageResource(iconRes);

        Button okButton = dialogView.findViewById(R.id.okButton);
        okButton.setClickable(true);
        // The lambda can use preferences because the local is effectively final; it writes the
        // flag before dismissing.
        okButton.setOnClickListener(view -> {
            preferences.edit().putBoolean("rules_dialog_showed", true).apply();
            alertDialog.dismiss();
        });
    }
}
