/*
 * Checks that RulesDialog records only on OK, not when shown, that the rules were seen.
 * "rules_dialog_showed" in the prefs_name file is false while the dialog is open and true once OK
 * closes it.
 */
package com.landalin.wallpaperslib.dialogs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import com.landalin.wallpaperslib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RulesDialogTest {

    @Test
    public void okRemembersThatTheRulesWereShown() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The file is named by R.string.prefs_name, so the dialog has to write its flag to that
        // same file.
        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.prefs_name), Context.MODE_PRIVATE);
        RulesDialog.show(activity, "Rules", "Be kind", R.drawable.ic_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(prefs.getBoolean("rules_dialog_showed", false));

        dialog.findViewById(R.id.okButton).performClick();
        assertTrue(prefs.getBoolean("rules_dialog_showed", false));
        assertFalse(dialog.isShowing());
    }
}
