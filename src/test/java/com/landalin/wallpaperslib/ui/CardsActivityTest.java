/*
 * Drives the postcard grid activity against test content served for each test: loaded order and
 * likes, the one-time advice, popularity sorting and its persistence, the favorites filter, a
 * failed tags load, the gallery round trip for a like, and the launcher entries. Loading runs off
 * the main thread, so the helpers poll with TestContent.waitFor and drain the main looper after
 * menu actions.
 */
package com.landalin.wallpaperslib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.landalin.testing.TestContent;
import com.landalin.wallpaperslib.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The postcard grid against the content server stand-in's christmas folder. */
@RunWith(RobolectricTestRunner.class)
public class CardsActivityTest {

    @Rule
    public final ExternalResource content = TestContent.server();

    @Test
    public void showsTheServersPostcardsNewestFirstWithTheAdviceOnce() throws Exception {
        CardsActivity activity = start();
        assertEquals(Arrays.asList("cd4.jpg", "cd3.jpg", "cd2.jpg", "cd1.jpg"), activity.adapter.imageNames);
        // Likes line up by index with the names: cd4 has 25, cd3 has 7, cd2 has 40 and cd1 has 12.
        assertEquals(Arrays.asList(25, 7, 40, 12), activity.adapter.likes);
        assertEquals(1, advices(activity.getString(R.string.postcard_advise)));

        // A second activity in the same test finds the advice already marked as seen, so the count
        // stays at one.
        start();
        assertEquals(1, advices(activity.getString(R.string.postcard_advise)));
    }

    @Test
    public void sortByPopularIsSavedAndKept() throws Exception {
        CardsActivity activity = start();
        menu(activity, R.id.sort_popular);
        TestContent.waitFor(() -> activity.adapter.imageNames.get(0).equals("cd2.jpg"), 20000);
        // Popular means most likes first: 40 for cd2, 25 for cd4, 12 for cd1 and 7 for cd3.
        assertEquals(Arrays.asList("cd2.jpg", "cd4.jpg", "cd1.jpg", "cd3.jpg"), activity.adapter.imageNames);

        assertEquals(Arrays.asList("cd2.jpg", "cd4.jpg", "cd1.jpg", "cd3.jpg"), start().adapter.imageNames);
    }

    @Test
    public void sortAfterTheTagsFailedToLoadLeavesTheScreenAsItIs() throws Exception {
        // Without the tags file no adapter ever appears, so start() would time out; the activity
        // is built directly instead.
        TestContent.file("christmas/utils/cardtags.json").delete();
        CardsActivity activity = Robolectric.buildActivity(CardsActivity.class).setup().get();
        menu(activity, R.id.sort_popular);
        // A filled data list shows that the likes load finished, even though the screen never gets
        // an adapter.
        TestContent.waitFor(() -> !activity.data.isEmpty(), 10000);
        Thread.sleep(200); // the likes' thread posts its UI step just after setting data
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.adapter);
    }

    @Test
    public void favoritesShowOnlyLikedPostcardsOrTheAdvice() throws Exception {
        CardsActivity activity = start();
        menu(activity, R.id.fav_button);
        assertEquals(1, advices(activity.getString(R.string.no_favorites_message)));
        assertEquals(4, activity.adapter.getItemCount());

        // A liked postcard is stored as a true boolean under its file name in the app's
        // preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.landalin.christmaswallpapers",
                Context.MODE_PRIVATE).edit().putBoolean("cd3.jpg", true).apply();
        CardsActivity liked = start();
        menu(liked, R.id.fav_button);
        assertEquals(List.of("cd3.jpg"), liked.adapter.imageNames);
    }

    @Test
    public void aTapOpensTheGalleryWhoseLikeTheGridShows() throws Exception {
        CardsActivity activity = start();
        RecyclerView rv = activity.findViewById(R.id.rv1);
        // The list creates no child views until it is measured and laid out, so it gets an exact
        // 1080 by 1920 frame before a view holder is requested.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        // Position 1 in newest-first order is cd3.jpg.
        rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.photo).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("cd3.jpg", intent.getStringExtra("img_name"));
        assertEquals(activity.adapter.imageNames, intent.getStringArrayListExtra("names"));

        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        gallery.likeButton.performClick();
        // The like is written back to the server's likes file, raising cd3 from 7 to 8, and a
        // freshly loaded grid then shows that value at index 1.
        TestContent.waitFor(() -> TestContent.text("christmas/utils/cardlikes.json").contains("\"cd3.jpg\": 8"), 20000);
        assertEquals(8, (int) start().adapter.likes.get(1));
    }

    @Test
    public void theLauncherListsPostcardsAndGiftsBesideTheWallpapers() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Set<String> names = new HashSet<>();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) names.add(info.activityInfo.name);
        // Exactly these three activities resolve for the launcher intent in this package.
        assertEquals(Set.of(MainActivityNew.class.getName(), CardsActivity.class.getName(), GiftActivity.class.getName()), names);
    }

    /**
     * Builds a fresh activity and polls for up to 20 seconds until its adapter exists and holds at
     * least one postcard.
     */
    private static CardsActivity start() throws InterruptedException {
        CardsActivity activity = Robolectric.buildActivity(CardsActivity.class).setup().get();
        TestContent.waitFor(() -> activity.adapter != null && activity.adapter.getItemCount() > 0, 20000);
        return activity;
    }

    private static void menu(CardsActivity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Invokes the toolbar item as a tap would, then runs the main looper tasks it posted, so
        // dialogs and list changes are in place when this returns.
        toolbar.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many shown dialogs hold this text. */
    private static int advices(String text) {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (holds(d.getWindow().getDecorView(), text)) n++;
        return n;
    }

    /**
     * Searches the view tree depth first; contentEquals compares character by character, so styled
     * text still matches the plain string.
     */
    private static boolean holds(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            if (holds(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
