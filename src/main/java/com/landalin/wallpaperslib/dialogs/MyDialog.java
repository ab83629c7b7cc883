/*
 * Builds and shows four styled pop-ups on top of an AppCompatActivity. Each static method inflates
 * its layout and wraps it in an AlertDialog with the ResultDialog theme, a transparent window
 * background and ResultDialogAnimation. It shows the dialog and only then fills and wires the
 * views, which works because the views are looked up in the method's own dialogView rather than
 * through the dialog. Three of the methods write flags to the preferences file
 * "com.landalin.christmaswallpapers": each stores true under the icon resource id as a decimal
 * string, and two of them also set "no_favorites" to false. Closing the ads and no-internet
 * dialogs also finishes the calling activity, while the other two only dismiss.
 */
package com.landalin.wallpaperslib.dialogs;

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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.landalin.wallpaperslib.R;
import com.landalin.wallpaperslib.utils.DateHelper;
import com.landalin.wallpaperslib.utils.MyDate;

public class MyDialog {

    /**
     * Shows a promotional pop-up with a countdown to the New Year event, the given title and
     * message, and two buttons. Both buttons dismiss the dialog and then finish the calling
     * activity.
     */
    public static void adsDialog(final AppCompatActivity activity, String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.ResultDialog);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.custom_dialog_layout, null);
        alertDialogBuilder.setView(dialogView);
        // Held in a final local so the anonymous button listeners below can dismiss it.
        final Dialog alertDialog = alertDialogBuilder.create();
        // The transparent drawable replaces the default dialog frame, so only the inflated
        // layout's own background is drawn.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.ResultDialogAnimation;
        alertDialog.show();
        // Countdown fields come from DateHelper for the New Year event. days, hours and minutes are
        // passed to setText as they are, so they must be CharSequence values; an int would be read
        // as a string resource id.
        MyDate date = DateHelper.getDays(DateHelper.getEventDate(DateHelper.NEW_YEAR));

        // Each createFromAsset call loads the font file from the assets again; this one Typeface
        // is shared by all three counter fields.
        Typeface digits = Typeface.createFromAsset(activity.getAssets(), "fonts/FUT_RD.TTF");

        TextView tv_days = dialogView.findViewById(R.id.daysVal);
        tv_days.setText(date.days);
        tv_days.setTypeface(digits);

        TextView tv_hours = dialogView.findViewById(R.id.hoursVal);
        tv_hours.setText(date.hours);
        tv_hours.setTypeface(digits);

        TextView tv_mins = dialogView.findViewById(R.id.minsVal);
        tv_mins.setText(date.minutes);
        tv_mins.setTypeface(digits);

        Typeface titleTypeface = Typeface.createFromAsset(activity.getAssets(), "fonts/CrashCTT.ttf");
        TextView tv_title = dialogView.findViewById(R.id.titleView);
        tv_title.setText(title);
        tv_title.setTypeface(titleTypeface);

        Typeface messageTypeface = Typeface.createFromAsset(activity.getAssets(), "fonts/arial-narrow.ttf");
        TextView tv_message = dialogView.findViewById(R.id.messageView);
        tv_message.setText(message);
        tv_message.setTypeface(messageTypeface);

        Button downloadButton = dialogView.findViewById(R.id.downloadButton);
        downloadButton.setClickable(true);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The package is pinned to the Play Store app; without it nothing opens and the
                // dialog still closes.
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.landalin.christmasstimer"));
                intent.setPackage("com.android.vending");
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                }
                // Dismissing before finish closes the dialog window while its activity still
                // exists.
                alertDialog.dismiss();
                activity.finish();
            }
        });

        // The no button takes the same exit path as the download button, without the store launch.
        Button noButton = dialogView.findViewById(R.id.noButton);
        noButton.setClickable(true);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                activity.finish();
            }
        });
    }

    /**
     * Marks the advice for iconRes as shown by storing true under String.valueOf(iconRes), so an
     * icon id of 42 becomes the key "42". It also sets "no_favorites" to false. The two edits are
     * separate apply() calls, each written asynchronously.
     */
    public static void adviseDialog(AppCompatActivity activity, String title, String message, int iconRes) {
        SharedPreferences preferences = activity.getSharedPreferences("com.landalin.christmaswallpapers", Context.MODE_PRIVATE);
        preferences.edit().putBoolean(String.valueOf(iconRes), true).apply();
        preferences.edit().putBoolean("no_favorites", false).apply();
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

        TextView tv_message = dialogView.findViewById(R.id.messageView);
        tv_message.setText(message);

        ImageView imageView = dialogView.findViewById(R.id.adviseIcon);
        // An iconRes of 0 means no icon: the ImageView is set to GONE so it takes no space,
        // instead of being left blank.
        if (iconRes != 0)
            imageView.setImageResource(iconRes);
        else
            imageView.setVisibility(View.GONE);

        Button okButton = dialogView.findViewById(R.id.okButton);
        okButton.setClickable(true);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Reuses the advise layout with fixed string resources and no icon. Because iconRes is fixed
     * at 0, the flag written below is always stored under the key "0".
     */
    public static void noInternetDialog(AppCompatActivity activity) {
        String title = activity.getString(R.string.dialog_internet_title);
        String message = activity.getString(R.string.dialog_internet_message);
        int iconRes = 0;
        SharedPreferences preferences = activity.getSharedPreferences("com.landalin.christmaswallpapers", Context.MODE_PRIVATE);
        preferences.edit().putBoolean(String.valueOf(iconRes), true).apply();
        preferences.edit().putBoolean("no_favorites", false).apply();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.ResultDialog);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.advise_dialog_layout, null);
        builder.setView(dialogView);
        final Dialog alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.ResultDialogAnimation;
        // show() is skipped when the activity is finishing or destroyed, because showing a window
        // for such an activity can throw. The views below are still filled and the button wired
        // either way.
        if (!activity.isFinishing() && !activity.isDestroyed()) alertDialog.show();

        Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/CrashCTT.ttf");
        TextView tv_title = dialogView.findViewById(R.id.titleView);
        tv_title.setText(title);
        tv_title.setTypeface(typeface);

        TextView tv_message = dialogView.findViewById(R.id.messageView);
        tv_message.setText(message);

        ImageView imageView = dialogView.findViewById(R.id.adviseIcon);
        imageView.setVisibility(View.GONE);

        Button okButton = dialogView.findViewById(R.id.okButton);
        okButton.setClickable(true);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                // OK both dismisses the dialog and finishes the activity, so the screen behind it
                // closes too.
                activity.finish();
            }
        });
    }

    /**
     * Writes only the iconRes flag and leaves "no_favorites" untouched. It uses the wall_prep
     * layout instead of the advise one.
     */
    public static void wallpapersDownloadDialog(AppCompatActivity activity, String title, String message, int iconRes) {
        SharedPreferences preferences = activity.getSharedPreferences("com.landalin.christmaswallpapers", Context.MODE_PRIVATE);
        preferences.edit().putBoolean(String.valueOf(iconRes), true).apply();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.ResultDialog);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.wall_prep_dialog_layout, null);
        alertDialogBuilder.setView(dialogView);
        final Dialog alertDialog = alertDialogBuilder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.ResultDialogAnimation;
        alertDialog.show();

        Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/CrashCTT.ttf");
        TextView tv_title = dialogView.findViewById(R.id.titleView);
        tv_title.setText(title);
        tv_title.setTypeface(typeface);

        TextView tv_message = dialogView.findViewById(R.id.messageView);
        tv_message.setText(message);

        ImageView imageView = dialogView.findViewById(R.id.adviseIcon);
        // With iconRes 0 the ImageView keeps whatever the layout gives it, unlike adviseDialog,
        // which hides it.
        if (iconRes != 0)
            imageView.setImageResource(iconRes);

        Button okButton = dialogView.findViewById(R.id.okButton);
        // The layout is shared with WallPrepDialog, which keeps this button hidden until its
        // progress ends; here it is shown at once.
        okButton.setVisibility(View.VISIBLE);
        okButton.setClickable(true);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }
}
