/*
 * Tests MyDialog's dialogs on a plain AppCompatActivity. It checks the countdown in adsDialog,
 * where its download button leads, the preference mark adviseDialog leaves, and which OK buttons
 * also finish the screen. text reads a dialog's TextView by id. okCloses clicks OK, asserts the
 * dialog closed and reports whether the activity is finishing.
 */
package com.landalin.wallpaperslib.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.landalin.wallpaperslib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MyDialogTest {

    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Clicks the dialog's OK button, which closes it; returns whether the screen is finishing then. */
    private boolean okCloses(Dialog dialog) {
        dialog.findViewById(R.id.okButton).performClick();
        assertFalse(dialog.isShowing());
        return activity.isFinishing();
    }

    @Test
    public void adsDialogCountsTheDaysToNewYearAndDownloadOpensTheTimerAppInThePlayStore() {
        MyDialog.adsDialog(activity, "New Year", "Get the timer");
        Dialog dialog = ShadowDialog.getLatestDialog();

        // Expected days: the time from now to January 1 of next year at 00:00 local time, in whole
        // days, since integer division drops the rest. For example, 36.7 days left give 36.
        Calendar newYear = Calendar.getInstance();
        newYear.set(newYear.get(Calendar.YEAR) + 1, Calendar.JANUARY, 1, 0, 0, 0);
        long days = (newYear.getTimeInMillis() - System.currentTimeMillis()) / 86_400_000L;
        // "%02d" pads to two digits, so 5 days read "05". Hours and minutes are only checked for
        // length, as their values move while the test runs.
        assertEquals(String.format("%02d", days), text(dialog, R.id.daysVal));
        assertEquals(2, text(dialog, R.id.hoursVal).length());
        assertEquals(2, text(dialog, R.id.minsVal).length());
        assertEquals("New Year", text(dialog, R.id.titleView));

        dialog.findViewById(R.id.downloadButton).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The download button targets the Play Store app directly: the https details URL with the
        // intent's package set to com.android.vending.
        assertEquals("https://play.google.com/store/apps/details?id=com.landalin.christmasstimer", intent.getDataString());
        assertEquals("com.android.vending", intent.getPackage());
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adsDialogDownloadWithoutThePlayStoreStillClosesTheScreen() {
        // checkActivities(true) makes startActivity throw when nothing resolves the intent, as on
        // a device without the Play Store. The click must still close the dialog and finish the
        // screen.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MyDialog.adsDialog(activity, "New Year", "Get the timer");
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.downloadButton).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adviseDialogMarksItsIconAsSeenAndOkClosesIt() {
        MyDialog.adviseDialog(activity, "No favorites yet", "Tap the heart", R.drawable.amore);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tap the heart", text(dialog, R.id.messageView));
        // Once shown, adviseDialog stores true under the icon's resource id, written as a string,
        // in the preference file.
        assertTrue(activity.getSharedPreferences("com.landalin.christmaswallpapers", Context.MODE_PRIVATE)
                .getBoolean(String.valueOf(R.drawable.amore), false));
        // OK here closes the dialog but leaves the screen running, unlike noInternetDialog below.
        assertFalse(okCloses(dialog));
    }

    @Test
    public void noInternetDialogOkClosesTheScreen() {
        MyDialog.noInternetDialog(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_internet_title), text(dialog, R.id.titleView));
        assertTrue(okCloses(dialog));
    }

    @Test
    public void wallpapersDownloadDialogShowsItsOkButtonWhichClosesIt() {
        MyDialog.wallpapersDownloadDialog(activity, "Wallpapers", "Downloading", R.drawable.ic_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Downloading", text(dialog, R.id.messageView));
        // The download dialog's OK button is expected to be visible, and clicking it closes the
        // dialog.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.okButton).getVisibility());
        okCloses(dialog);
    }
}
