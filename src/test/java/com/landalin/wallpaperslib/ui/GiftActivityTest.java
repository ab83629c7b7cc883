/*
 * Exercises the daily gift screen and the saved gifts list against gift content served for each
 * test. Media players are faked, and each one's shadow is recorded when it is created, so sounds()
 * can tell which sounds were started. The main looper is advanced by fixed amounts to step through
 * the delayed unpacking. Preferences shared with the app hold the saved gift names, the remaining
 * tries and the last try date, and the tests seed them to set up each case.
 */
package com.landalin.wallpaperslib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.landalin.testing.TestContent;
import com.landalin.wallpaperslib.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** The daily gifts and the saved gifts list, against the content server stand-in's gifts folder. */
@RunWith(RobolectricTestRunner.class)
public class GiftActivityTest {
    /**
     * Shadows of every media player created during the test, filled by the create listener.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestContent.start();
        // Every sound reports a 200 ms duration and no preparation delay, so playback can start
        // without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The same preferences file the app reads, so values put here are what a newly started
        // activity sees.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.landalin.christmaswallpapers", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        TestContent.stop();
    }

    @Test
    public void getUnpacksAGiftFromTheServerAndUsesATry() throws Exception {
        GiftActivity activity = start();
        activity.findViewById(R.id.getButton).performClick();
        // Two seconds in, the unpacking has started the magic sound and nothing else.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(List.of(R.raw.magic), sounds());
        // Three more seconds let the unpacking finish and the gift be saved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));

        Set<String> gifts = prefs.getStringSet("gifts", Set.of());
        assertEquals(1, gifts.size());
        assertTrue(gifts.iterator().next().matches("gift\\d+\\.jpg"));
        // A new day starts with three tries, so one use leaves two.
        assertEquals(2, prefs.getInt("tryCount", -1));
        assertEquals(description(activity, 2), shownDescription());
        ImageView image = activity.findViewById(R.id.giftImage);
        // The picture arrives from the server asynchronously, so the test polls until a decoded
        // bitmap is set.
        TestContent.waitFor(() -> image.getDrawable() instanceof BitmapDrawable, 20000);
        activity.findViewById(R.id.giftsButton).performClick();
        assertEquals(GiftsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingWhileTheGiftUnpacksStopsTheUnpacking() {
        ActivityController<GiftActivity> controller = Robolectric.buildActivity(GiftActivity.class).setup();
        controller.get().findViewById(R.id.getButton).performClick();
        // The activity is torn down before the unpacking delay runs out.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        // Five seconds of looper time pass with no sound started, which shows the pending steps
        // were dropped along with the activity.
        assertEquals(List.of(), sounds());
    }

    @Test
    public void triesComeBackOnANewDayOnly() throws Exception {
        // Dates are stored in LocalDate's ISO text form; zero tries dated today stay at zero.
        prefs.edit().putInt("tryCount", 0).putString("lastTryDate", LocalDate.now().toString()).apply();
        // Java evaluates arguments left to right, so start() runs before shownDescription() and
        // the text is read from the activity just built.
        assertEquals(description(start(), 0), shownDescription());

        // Moving the last try back to yesterday makes the next start reset the count to three.
        prefs.edit().putString("lastTryDate", LocalDate.now().minusDays(1).toString()).apply();
        assertEquals(description(start(), 3), shownDescription());
    }

    @Test
    public void theAdviceShowsOnce() throws Exception {
        start();
        Dialog advice = ShadowDialog.getLatestDialog();
        assertTrue(advice.isShowing());
        assertEquals(advice.getContext().getString(R.string.gift_advise_title),
                ((TextView) advice.findViewById(R.id.titleTextView)).getText().toString());
        advice.findViewById(R.id.okButton).performClick();
        start();
        // The latest dialog is still the first advice, so the second start showed no new one.
        assertEquals(advice, ShadowDialog.getLatestDialog());
    }

    @Test
    public void myGiftsIsGreyWithTheErrorSoundUntilAGiftIsSavedThenListsThem() throws Exception {
        GiftActivity activity = start();
        View giftsButton = activity.findViewById(R.id.giftsButton);
        // The background is checked by the resource it was created from: grey while no gift is
        // saved.
        assertEquals(R.drawable.rounded_gradient_gray, shadowOf(giftsButton.getBackground()).getCreatedFromResId());
        giftsButton.performClick();
        assertEquals(List.of(R.raw.error), sounds());
        assertNull(shadowOf(activity).getNextStartedActivity());

        prefs.edit().putStringSet("gifts", Set.of("gift7.jpg")).apply();
        activity = start();
        activity.findViewById(R.id.giftsButton).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GiftsActivity.class.getName(), intent.getComponent().getClassName());

        GiftsActivity list = Robolectric.buildActivity(GiftsActivity.class, intent).setup().get();
        RecyclerView rv = list.findViewById(R.id.rv1);
        assertEquals(1, rv.getAdapter().getItemCount());
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        ImageView image = row.findViewById(R.id.giftImage);
        TestContent.waitFor(() -> image.getDrawable() instanceof BitmapDrawable, 20000);
        // Tapping the saved gift's card shows a dialog with the gift_future_message text.
        row.findViewById(R.id.giftCard).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.messageView);
        assertEquals(list.getString(R.string.gift_future_message), message.getText().toString());
    }

    /** The sounds played so far. */
    private List<Integer> sounds() {
        List<Integer> ids = new ArrayList<>();
        // Only players currently in the STARTED state count, and their source resource ids are
        // listed in creation order.
        for (ShadowMediaPlayer p : players) if (p.getState() == ShadowMediaPlayer.State.STARTED) ids.add(p.getSourceResId());
        return ids;
    }

    private GiftActivity shown;

    private GiftActivity start() {
        shown = Robolectric.buildActivity(GiftActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    private String shownDescription() {
        return ((TextView) shown.findViewById(R.id.giftDescription)).getText().toString();
    }

    private static String description(Context context, int tries) {
        // For example, tries = 2 gives part 1, a space, 2, a space, then part 2.
        return context.getString(R.string.gift_message_part_1) + " " + tries + " " + context.getString(R.string.gift_message_part_2);
    }
}
