/*
 * Checks that showing the advice dialog puts the given message on screen, records in the app's
 * preferences that this advice was seen, and lets its OK button dismiss it.
 */
package com.landalin.wallpaperslib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.landalin.wallpaperslib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdviseDialogTest {

    @Test
    public void showMarksTheAdviceAsSeenAndOkClosesIt() {
        // A plain compat activity is enough to host the dialog; setup() takes it through create,
        // start and resume.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AdviseDialog.show(activity, "Advice", "Pinch to zoom", R.drawable.ic_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Pinch to zoom", ((TextView) dialog.findViewById(R.id.messageView)).getText().toString());
        // The seen flag is keyed by the icon's resource id written as a string, in the preferences
        // file named by prefs_name.
        assertTrue(activity.getSharedPreferences(activity.getString(R.string.prefs_name), Context.MODE_PRIVATE)
                .getBoolean(String.valueOf(R.drawable.ic_info), false));

        dialog.findViewById(R.id.okButton).performClick();
        assertFalse(dialog.isShowing());
    }
}
