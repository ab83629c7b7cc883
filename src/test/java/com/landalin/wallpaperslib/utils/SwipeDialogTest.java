/*
 * A Robolectric test that shows SwipeDialog over a bare AppCompatActivity and checks that its OK
 * button stores show_swipe_dialog as true and dismisses the dialog.
 */
package com.landalin.wallpaperslib.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatActivity;

import com.landalin.wallpaperslib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwipeDialogTest {

    @Test
    public void okRecordsTheSwipeHintAndCloses() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SwipeDialog dialog = new SwipeDialog(activity);
        dialog.show();

        dialog.findViewById(R.id.butOk).performClick();
        // Because the default here is false, a pass proves that true was written.
        assertTrue(activity.getSharedPreferences("com.landalin.christmaswallpapers", 0).getBoolean("show_swipe_dialog", false));
        assertFalse(dialog.isShowing());
    }
}
