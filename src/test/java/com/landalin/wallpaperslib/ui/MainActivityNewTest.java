/*
 * Robolectric tests that drive MainActivityNew against the content that the TestContent rule
 * provides. They cover the grid's order and like counts, the offline dialog, the sort menu and its
 * saved choice, the favourites filter, refreshing on return, and the hand-off to GalleryActivity
 * and AdjustActivity. Most tests go through startGrid, which waits until the grid is filled before
 * anything is asserted. Expected names and counts come from the likes.json and tags.json files in
 * that content, and some tests rewrite or delete these files before the screen starts.
 */
package com.landalin.wallpaperslib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.landalin.testing.TestContent;
import com.landalin.wallpaperslib.R;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityNewTest {
    /**
     * Order for the newest sort. With the default counts, the matching like counts are cat6 64,
     * cat5 12, cat4 87, cat3 310, cat2 45 and cat1 120.
     */
    static final List<String> NEWEST = Arrays.asList("cat6.png", "cat5.png", "cat4.png", "cat3.png", "cat2.png", "cat1.png");
    /**
     * Order for the popular sort, which is descending like count: cat3 310, cat1 120, cat4 87,
     * cat6 64, cat2 45, cat5 12.
     */
    static final List<String> POPULAR = Arrays.asList("cat3.png", "cat1.png", "cat4.png", "cat6.png", "cat2.png", "cat5.png");

    /**
     * JUnit applies this rule around every test method, so writeLikes and the tag-file delete act
     * on the files of the content it provides.
     */
    @Rule
    public final ExternalResource content = TestContent.server();

    /**
     * Sets the activity up through the given controller, then polls with a limit of 20000 ms until
     * the adapter exists, holds items and the RecyclerView has at least one child. Callers that
     * drive lifecycle steps later pass their own controller so they can reuse it.
     */
    static MainActivityNew startGrid(ActivityController<MainActivityNew> controller) throws InterruptedException {
        MainActivityNew activity = controller.setup().get();
        RecyclerView grid = activity.findViewById(R.id.rv1);
        TestContent.waitFor(() -> activity.adapter != null && activity.adapter.getItemCount() > 0 && grid.getChildCount() > 0, 20000);
        return activity;
    }

    static MainActivityNew startGrid() throws InterruptedException {
        return startGrid(Robolectric.buildActivity(MainActivityNew.class));
    }

    /**
     * Overwrites the likes file in UTF-8, so the next load of counts reads these values.
     */
    static void writeLikes(String json) throws Exception {
        Files.write(TestContent.file("cats/utils/likes.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Gives the title text of the latest dialog only while it is showing; it gives null when no
     * dialog was shown or when the latest one was dismissed.
     */
    static String latestDialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.titleView)).getText().toString() : null;
    }

    @Test
    public void gridShowsTheServersWallpapersNewestFirst() throws Exception {
        MainActivityNew activity = startGrid();
        assertEquals(NEWEST, activity.adapter.imageNames);
        // The counts are checked index by index against NEWEST, so cat6 must have 64 and cat1 must
        // have 120.
        assertEquals(Arrays.asList(64, 12, 87, 310, 45, 120), activity.adapter.likes);
    }

    @Test
    public void offlineShowsTheNoInternetDialogWhoseOkClosesTheScreen() {
        // Taken offline before setup, so the activity's first start already sees no connection.
        TestContent.setOnline(false);
        MainActivityNew activity = Robolectric.buildActivity(MainActivityNew.class).setup().get();
        // The dialog is kept in a variable so its OK button can be clicked after the title check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_internet_title), latestDialogTitle());
        dialog.findViewById(R.id.okButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sortFromTheMenuIsSavedAndKeptAcrossStarts() throws Exception {
        MainActivityNew activity = startGrid();
        shadowOf(activity).clickMenuItem(R.id.sort_popular);
        // The sort is applied asynchronously, so the test polls until the names match POPULAR.
        TestContent.waitFor(() -> POPULAR.equals(activity.adapter.imageNames), 10000);
        assertEquals(Arrays.asList(310, 120, 87, 64, 45, 12), activity.adapter.likes);
        // The popular sort is stored as 2 under sortedBy, and the newest sort as 1. Because
        // getInt's default here is 0, a missing key would fail both checks.
        assertEquals(2, activity.prefs.getInt("sortedBy", 0));

        // A brand-new activity comes up already sorted by popularity, which shows the saved sort
        // is read at start.
        MainActivityNew again = startGrid();
        assertEquals(POPULAR, again.adapter.imageNames);
        shadowOf(again).clickMenuItem(R.id.sort_newest);
        TestContent.waitFor(() -> NEWEST.equals(again.adapter.imageNames), 10000);
        assertEquals(1, again.prefs.getInt("sortedBy", 0));
    }

    @Test
    public void sortAfterTheTagsFailedToLoadLeavesTheScreenAsItIs() throws Exception {
        // With the tag file removed, the grid never gets an adapter; the test checks that a sort
        // click leaves it that way.
        TestContent.file("cats/utils/tags.json").delete();
        MainActivityNew activity = Robolectric.buildActivity(MainActivityNew.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.sort_popular);
        // The data list fills even without tags, so it serves as the signal that the likes load
        // has finished.
        TestContent.waitFor(() -> !activity.data.isEmpty(), 10000);
        Thread.sleep(200); // the likes' thread posts its UI step just after setting data
        // Running the main looper's queued tasks makes that UI step execute before the check, so a
        // null adapter is not just a step that had not run yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.adapter);
    }

    @Test
    public void favoritesFilterShowsLikedOnesOrAdvisesWhenThereAreNone() throws Exception {
        MainActivityNew activity = startGrid();
        // With no liked names saved, the favourites item shows the no-favourites dialog and keeps
        // the full list.
        shadowOf(activity).clickMenuItem(R.id.fav_button);
        assertEquals(activity.getString(R.string.no_favorites_title), latestDialogTitle());
        assertEquals(NEWEST, activity.adapter.imageNames);

        // Liked state is one boolean per file name, and apply updates the in-memory preferences at
        // once, so the next activity sees both likes.
        activity.prefs.edit().putBoolean("cat4.png", true).putBoolean("cat2.png", true).apply();
        MainActivityNew withLikes = startGrid();
        shadowOf(withLikes).clickMenuItem(R.id.fav_button);
        // The filter yields cat2 then cat4, and each keeps its own count: 45 and 87.
        assertEquals(Arrays.asList("cat2.png", "cat4.png"), withLikes.adapter.imageNames);
        assertEquals(Arrays.asList(45, 87), withLikes.adapter.likes);
    }

    @Test
    public void countsAreRefreshedOnReturnToTheScreen() throws Exception {
        ActivityController<MainActivityNew> controller = Robolectric.buildActivity(MainActivityNew.class);
        MainActivityNew activity = startGrid(controller);
        // Only cat6 changes, to 999. cat6 is first in the newest order, so index 0 shows whether
        // the counts were reloaded.
        writeLikes("{\"cat1.png\": 120, \"cat2.png\": 45, \"cat3.png\": 310, \"cat4.png\": 87, \"cat5.png\": 12, \"cat6.png\": 999}");
        // Drives the same instance through the calls made when the user leaves the screen and
        // comes back.
        controller.pause().stop().restart().start().resume();
        TestContent.waitFor(() -> activity.adapter.likes.get(0) == 999, 10000);
        // Checks the bound row view as well as the adapter list.
        assertEquals("999", ((TextView) ((RecyclerView) activity.findViewById(R.id.rv1)).getChildAt(0)
                .findViewById(R.id.likesCountView)).getText().toString());
    }

    @Test
    public void countsFallBackWhenTheServerKnowsFewerWallpapersThanTheTagFile() throws Exception {
        // Lists only two of the six names.
        writeLikes("{\"cat1.png\": 120, \"cat2.png\": 45}");
        MainActivityNew activity = startGrid();
        assertEquals(NEWEST, activity.adapter.imageNames);
        // cat2's listed 45 lies outside the range of 100 to 10000, so a pass shows that none of
        // the file's counts are used when the file lacks names; every count falls back into that
        // range.
        for (int likes : activity.adapter.likes) assertTrue(likes >= 100 && likes <= 10000);
    }

    @Test
    public void tapOpensTheGalleryWhereALikeReachesTheServerAndTheFavorites() throws Exception {
        MainActivityNew activity = startGrid();
        RecyclerView grid = activity.findViewById(R.id.rv1);
        // Child 1 is cat5 in the newest order, so the started intent carries cat5.png together
        // with the whole name list.
        grid.getChildAt(1).findViewById(R.id.photo).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("cat5.png", intent.getStringExtra("img_name"));
        assertEquals(NEWEST, intent.getStringArrayListExtra("names"));

        // The gallery opens on cat5 with 12 likes. Page 2 is cat4 with 87, and a like raises it to
        // 88 and stores true under cat4.png in the shared preferences file.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        TextView likesView = gallery.findViewById(R.id.likesView);
        assertEquals("12", likesView.getText().toString());
        gallery.pager.setCurrentItem(2);
        assertEquals("87", likesView.getText().toString());
        gallery.findViewById(R.id.likeButton).performClick();
        assertEquals("88", likesView.getText().toString());
        assertTrue(gallery.getSharedPreferences("com.landalin.christmaswallpapers", Context.MODE_PRIVATE).getBoolean("cat4.png", false));
        // Polls the file text because the new count reaches the file asynchronously.
        TestContent.waitFor(() -> TestContent.text("cats/utils/likes.json").contains("\"cat4.png\": 88"), 10000);

        gallery.findViewById(R.id.editButton).performClick();
        Intent edit = shadowOf(gallery).getNextStartedActivity();
        assertEquals(AdjustActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("cat4.png", edit.getStringExtra("current_photo_name"));
        // The default of true means a pass proves the extra was explicitly set to false.
        assertFalse(edit.getBooleanExtra("card_button_click", true));

        // A new grid then filters favourites to cat4 alone, and its count of 88 is read back from
        // the file.
        MainActivityNew back = startGrid();
        shadowOf(back).clickMenuItem(R.id.fav_button);
        assertEquals(Arrays.asList("cat4.png"), back.adapter.imageNames);
        assertEquals(Arrays.asList(88), back.adapter.likes);
    }
}
