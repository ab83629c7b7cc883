/*
 * Shows the two MyDialogsKt messages on a plain activity and reads them back: the no-internet
 * AlertDialog through its message view and positive button, the saved-to-gallery snackbar through
 * the material snackbar text view.
 */
package com.landalin.adverts.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MyDialogsTest {

    @Test
    public void noInternetDialogShowsItsMessageAndOkClosesIt() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MyDialogsKt.noInternetDialog(activity);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        // startsWith, so the message may go on past its first sentence.
        assertTrue(message.getText().toString().startsWith("Для работы приложения необходимо интернет соединение."));
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idle so the dismissal started by the click has run before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void savedToGallerySnackbarShowsOnTheScreen() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MyDialogsKt.savedToGallerySnackBar(activity);
        // Idle before looking the text up, so posted showing work has run.
        shadowOf(Looper.getMainLooper()).idle();

        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Открытка сохранена в галерею.", text.getText().toString());
    }
}
