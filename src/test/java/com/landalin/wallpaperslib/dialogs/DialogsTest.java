/*
 * Drives the dialogs in Dialogs, and MainActivityNew's rate dialog, through Robolectric shadows by
 * clicking their buttons. It then checks the "rated" flag in the preference file, which store or
 * settings intent was started, toasts, whether the dialog closed and whether the screen finished.
 * Each test gets a fresh activity from the field initializer. The greeting test also starts the
 * content-server helper and stops it in finally.
 */
package com.landalin.wallpaperslib.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.landalin.wallpaperslib.R;
import com.landalin.wallpaperslib.mynotifications.WorkTesting;
import com.landalin.testing.TestContent;
import com.landalin.wallpaperslib.ui.AdjustActivity;
import com.landalin.wallpaperslib.ui.CardsActivity;
import com.landalin.wallpaperslib.ui.MainActivityNew;
import com.landalin.wallpaperslib.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    /**
     * The file name is fixed here; it must be the file the dialogs write "rated" to, or the flag
     * checks read a different file.
     */
    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.landalin.christmaswallpapers", Context.MODE_PRIVATE);
    }

    /**
     * Sets the stars before clicking, because OK acts on the rating at that moment. Zero stars
     * leave the dialog open, while four or five stars record the rating and open a store.
     */
    private static void rateAndOk(Dialog dialog, float stars) {
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(stars);
        dialog.findViewById(R.id.okButton).performClick();
    }

    @Test
    public void leavingAScreenAsksForARatingUntilRatedAndFiveStarsOpenTheAppInTheStore() {
        // Robolectric creates no manifest initializers, so WorkManager is started through
        // WorkTesting before MainActivityNew is built.
        WorkTesting.start(activity.getApplicationContext());
        MainActivityNew screen = Robolectric.buildActivity(MainActivityNew.class).setup().get();
        screen.showRateDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        rateAndOk(dialog, 5);

        assertTrue(prefs(screen).getBoolean("rated", false));
        Intent store = shadowOf(screen).getNextStartedActivity();
        // From MainActivityNew, five stars open the app's RuStore catalog URI, and OK then
        // finishes the screen.
        assertEquals("rustore://catalog/app/com.landalin.catswallpapers", store.getDataString());
        assertFalse(dialog.isShowing());
        assertTrue(screen.isFinishing());

        MainActivityNew next = Robolectric.buildActivity(MainActivityNew.class).setup().get();
        // Once "rated" is stored, a second screen's showRateDialog adds no shown dialog, so the
        // count stays the same, and it only finishes the screen.
        int dialogs = ShadowDialog.getShownDialogs().size();
        next.showRateDialog();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertTrue(next.isFinishing());
    }

    @Test
    public void permisDialogIgnoresOkWithoutStarsAndFourStarsOpenTheAppInGooglePlay() {
        Dialogs.permisDialog(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Zero stars make OK do nothing: the dialog stays up and "rated" stays false.
        rateAndOk(dialog, 0);
        assertTrue(dialog.isShowing());
        assertFalse(prefs(activity).getBoolean("rated", false));

        // Four stars count as a rating, but this path opens the Google Play web URL instead of
        // RuStore.
        rateAndOk(dialog, 4);
        assertTrue(prefs(activity).getBoolean("rated", false));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.landalin.catswallpapers", store.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void internetDialogOpensTheWifiPicker() {
        Dialogs.internetDialog(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_internet_message), shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog button clicks reach their listener through a message on the main looper, so
        // it is idled before the started intent is read.
        ShadowLooper.idleMainLooper();
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void toSettingsDialogOpensTheAppSettingsOrTellsThatThePermissionIsMissing() {
        Dialogs.toSettingsDialog(activity);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button opens the app-details settings for this package for a result, with
        // request code 1.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.landalin.catswallpapers", settings.intent.getDataString());
        assertEquals(1, settings.requestCode);
        // Drains the same start from the plain started-activity list, so the null check after the
        // negative button sees only what that button started.
        shadowOf(activity).getNextStartedActivity();

        Dialogs.toSettingsDialog(activity);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The negative button starts nothing and shows the no_permissions toast instead.
        assertEquals(activity.getString(R.string.no_permissions), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void infoAndGiftAdviseDialogsCloseOnOk() {
        Dialogs.infoDialog(activity, "Info", "Some words");
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Some words", shadowOf(info).getMessage().toString());
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(info.isShowing());

        Dialogs.giftAdviseDialog(activity);
        // giftAdviseDialog is a custom-layout dialog with titleTextView and okButton, not an
        // AlertDialog, so it is read through ShadowDialog.
        Dialog advise = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.gift_advise_title),
                ((TextView) advise.findViewById(R.id.titleTextView)).getText().toString());
        advise.findViewById(R.id.okButton).performClick();
        assertFalse(advise.isShowing());
    }

    @Test
    public void postcardsDialogOffersThePostcardsAppOrOpensThePostcardsHere() {
        Dialogs.postcardsDialog(activity);
        // yesButton opens the postcards app's RuStore entry. noButton, below, opens CardsActivity
        // in this app and closes the dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.yesButton).performClick();
        assertEquals("rustore://catalog/app/com.landalin.postcards", shadowOf(activity).getNextStartedActivity().getDataString());

        Dialogs.postcardsDialog(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.noButton).performClick();
        assertEquals(CardsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void customTextDialogPutsTheTypedGreetingOnThePostcard() throws Exception {
        // AdjustActivity is built with the content-server helper running. Its server is a static
        // field, so finally stops it even when an assertion fails.
        TestContent.start();
        try {
            AdjustActivity editor = Robolectric.buildActivity(AdjustActivity.class,
                    new Intent(activity, AdjustActivity.class).putExtra("card_button_click", true)
                            .putExtra("current_photo_name", "cd1.jpg")).setup().get();
            Dialogs.showCustomTextDialog(editor, "");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            EditText input = (EditText) shadowOf(dialog).getView();
            // With an empty text passed in, the input starts with the your_text string.
            assertEquals(editor.getString(R.string.your_text), input.getText().toString());

            // The typed text has spaces on both sides. The expected results show it trimmed before
            // it reaches both the editor view and Utils' custom wish text.
            input.setText("  Happy New Year  ");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals("Happy New Year", editor.editorView.getText());
            assertEquals("Happy New Year", Utils.getCustomWishText());
        } finally {
            TestContent.stop();
        }
    }
}
