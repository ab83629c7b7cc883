package com.landalin.wallpaperslib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.landalin.testing.TestContent;
import com.landalin.wallpaperslib.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityNewTest {

    @Before
    public void setUp() throws Exception {
        TestContent.start();
    }

    @After
    public void tearDown() {
        TestContent.stop();
    }

    static MainActivityNew startGrid() throws InterruptedException {
        MainActivityNew activity = Robolectric.buildActivity(MainActivityNew.class).setup().get();
        TestContent.waitFor(() -> activity.adapter != null && activity.adapter.getItemCount() > 0, 20000);
        return activity;
    }

    @Test
    public void gridShowsTheServersWallpapersNewestFirst() throws Exception {
        MainActivityNew activity = startGrid();
        assertEquals(Arrays.asList("cat6.png", "cat5.png", "cat4.png", "cat3.png", "cat2.png", "cat1.png"),
                activity.adapter.imageNames);
        assertEquals(Arrays.asList(64, 12, 87, 310, 45, 120), activity.adapter.likes);
    }

    @Test
    public void offlineShowsTheNoInternetDialogWhoseOkClosesTheScreen() {
        TestContent.setOnline(false);
        MainActivityNew activity = Robolectric.buildActivity(MainActivityNew.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.dialog_internet_title),
                ((TextView) dialog.findViewById(R.id.titleView)).getText().toString());
        dialog.findViewById(R.id.okButton).performClick();
        assertTrue(activity.isFinishing());
    }
}
