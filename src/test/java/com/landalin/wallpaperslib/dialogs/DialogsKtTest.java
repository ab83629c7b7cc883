/*
 * Tests the dialog functions in DialogsKt on a plain AppCompatActivity. Each dialog shows its
 * title in dayTitleView, and its OK button closes it. Whether OK also requests permissions depends
 * on the icon passed: the storage icon asks for read and write storage, and the info icon asks for
 * nothing.
 */
package com.landalin.wallpaperslib.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.landalin.wallpaperslib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsKtTest {

    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Shared steps for the newest dialog: checks the title, clicks OK and asserts the dialog
     * closed, then returns it.
     */
    private Dialog okOnLatestDialog(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) dialog.findViewById(R.id.dayTitleView)).getText().toString());
        dialog.findViewById(R.id.okButton).performClick();
        assertFalse(dialog.isShowing());
        return dialog;
    }

    @Test
    public void alertAndChatGptDialogsWithTheStorageIconAskForStorageOnOk() {
        DialogsKt.showAlertDialog(activity, "Files", "Allow access", R.drawable.ic_storage_white_60);
        okOnLatestDialog("Files");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request is expected with code 2. assertArrayEquals compares in order, so STORAGE
        // also fixes read before write.
        assertEquals(2, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);

        // showChatGptDialog takes the same icon rule: the storage icon alone is enough for OK to
        // ask for storage.
        DialogsKt.showChatGptDialog(activity, "Files again", "Allow access", R.drawable.ic_storage_white_60);
        okOnLatestDialog("Files again");
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void infoDialogShowsItsTextsAndOkOnlyClosesItForAnInfoIcon() {
        DialogsKt.showInfoDialog(activity, "Advice", "Pinch to zoom", R.drawable.ic_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Pinch to zoom", ((TextView) dialog.findViewById(R.id.messageView)).getText().toString());
        okOnLatestDialog("Advice");
        // No permission request was made at all, because the info icon is not one that triggers
        // it.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
