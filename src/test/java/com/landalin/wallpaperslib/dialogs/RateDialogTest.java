package com.landalin.wallpaperslib.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.RatingBar;

import androidx.appcompat.app.AppCompatActivity;

import com.landalin.wallpaperslib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {

    @Test
    public void fiveStarsSaveRatedAndOpenTheStoreEntryOfTheApp() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RateDialog.show(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();

        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(5);
        dialog.findViewById(R.id.okButton).performClick();

        assertTrue(activity.getSharedPreferences("com.landalin.christmaswallpapers", Context.MODE_PRIVATE)
                .getBoolean("rated", false));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // This dialog uses the market scheme, whereas the rate paths in DialogsTest open RuStore
        // or https URLs.
        assertEquals("market://details?id=com.landalin.catswallpapers", intent.getDataString());
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fiveStarsWithNoStoreAppStillCloseTheDialog() {
        // checkActivities(true) makes an unresolved startActivity throw ActivityNotFoundException,
        // as on a device with no store app installed. It is set before the activity and dialog
        // exist.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RateDialog.show(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();

        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(5);
        dialog.findViewById(R.id.okButton).performClick();

        assertFalse(dialog.isShowing());
        // The dialog is expected closed and the screen finishing, which holds only if the failed
        // start does not end the click early.
        assertTrue(activity.isFinishing());
    }
}
