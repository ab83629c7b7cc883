/*
 * Shows a one-button advice dialog with a title, a message and an optional icon, in a font loaded
 * from the app's assets. Before showing, it marks the icon's resource id as seen in the app's
 * shared preferences, so a caller can check that key to show each advice only once.
 */
package com.landalin.wallpaperslib.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.landalin.wallpaperslib.R;

public class AdviseDialog {
    public static void show(AppCompatActivity activity, String title, String msg, int imageId) {
        // The flag is keyed by the icon id's decimal text, so two advices that share an icon also
        // share one flag.
        activity.getSharedPreferences(activity.getString(R.string.prefs_name), Context.MODE_PRIVATE)
                .edit().putBoolean(String.valueOf(imageId), true)
                .apply();
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity, R.style.ResultDialog);
        LayoutInflater inflater = activity.getLayoutInflater();

        View dialogLayout = inflater.inflate(R.layout.advise_dialog_layout, null);
        builder.setView(dialogLayout);
        final androidx.appcompat.app.AlertDialog dialog = builder.create();
        // A transparent window background lets the custom layout's own shape show through.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.ResultDialogAnimation;//style id
        dialog.show();

        // The typeface is loaded from assets again on every call.
        Typeface typeface = Typeface.createFromAsset(activity.getAssets(),
                "fonts/CrashCTT.ttf");
        TextView titleText = dialogLayout.findViewById(R.id.titleView);
        titleText.setText(title);
        titleText.setTypeface(typeface);
        TextView msgText = dialogLayout.findViewById(R.id.messageView);
        msgText.setText(msg);
        msgText.setTypeface(typeface);
        ImageView infoImage = dialogLayout.findViewById(R.id.adviseIcon);
        // An id of 0 means no icon was given, and the layout's default image stays.
        if(imageId!=0)infoImage.setImageResource(imageId);

        Button okButton = dialogLayout.findViewById(R.id.okButton);
        okButton.setClickable(true);
        okButton.setOnClickListener(view -> dialog.dismiss());

    }
}
