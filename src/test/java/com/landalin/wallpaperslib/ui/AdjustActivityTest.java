/*
 * Drives AdjustActivity and AdjustActivityNew in photo mode under Robolectric with native
 * graphics, so bitmaps are really decoded and filtered and their pixels can be compared. The
 * TestContent rule serves the picture the editor loads. open waits until bmp[0], the loaded
 * original, is set, because it is not ready when setup returns. Tests press views, pick dialog
 * buttons through ShadowDialog.getLatestDialog, and check results through shadows of the wallpaper
 * manager, the content resolver and started activities. waitUntil, editor, nextGalleryPicture and
 * holdsText are static so that AdjustCardTest can share them.
 */
package com.landalin.wallpaperslib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.landalin.adverts.Advert;
import com.landalin.testing.TestContent;
import com.landalin.wallpaperslib.R;
import com.landalin.wallpaperslib.view.CircularProgressBar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The editor in photo mode, as the gallery opens it for a wallpaper of the content server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdjustActivityTest {

    /**
     * JUnit starts this resource before each test and stops it afterwards; the photo named in
     * editor's extras is fetched from it.
     */
    @Rule
    public final ExternalResource content = TestContent.server();

    @After
    public void tearDown() {
        // adNetwork is a static that outlives the test, so it is put back to the default network
        // even when a test that switched it fails partway through.
        Advert.adNetwork = Advert.ADFOX;
    }

    static void waitUntil(BooleanSupplier condition) {
        // There are 15 seconds of wall-clock time in all. Each round advances the main looper's
        // fake clock by 100 ms and sleeps 10 ms of real time, so work off the main thread can
        // finish and post its results back.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    static Intent editor(Class<? extends Activity> cls, boolean card) {
        // card_button_click chooses photo mode (false) or card mode (true). cat1.png is the
        // picture the first test reads as cats/cat1.png from the same content.
        return new Intent(RuntimeEnvironment.getApplication(), cls)
                .putExtra("card_button_click", card)
                .putExtra("current_photo_name", "cat1.png");
    }

    private AdjustActivity open() {
        // setup takes the activity through create, start and resume, so the layout and its
        // listeners exist before the wait for the loaded bitmap begins.
        AdjustActivity activity = Robolectric.buildActivity(AdjustActivity.class, editor(AdjustActivity.class, false)).setup().get();
        waitUntil(() -> activity.bmp[0] != null);
        return activity;
    }

    static Bitmap shown(Activity activity) {
        // This cast assumes the photo view holds a BitmapDrawable and throws if it holds anything
        // else.
        return ((BitmapDrawable) ((android.widget.ImageView) activity.findViewById(R.id.photo)).getDrawable()).getBitmap();
    }

    /** What the next pictures put into the gallery (MediaStore) are written to. */
    static ByteArrayOutputStream nextGalleryPicture(Activity activity) {
        // The same stream is registered for every image row id from 1 to 19. Whatever id the next
        // MediaStore inserts receive, their bytes land in this one buffer.
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        for (int id = 1; id < 20; id++) {
            shadowOf(activity.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), saved);
        }
        return saved;
    }

    static View button(Dialog dialog, int id) {
        return dialog.findViewById(id);
    }

    @Test
    public void photoFromTheServerTakesTheSlidersFromTheOriginalAndResetBringsItBack() throws Exception {
        AdjustActivity activity = open();
        byte[] png = java.nio.file.Files.readAllBytes(TestContent.file("cats/cat1.png").toPath());
        Bitmap server = BitmapFactory.decodeByteArray(png, 0, png.length);
        Bitmap original = shown(activity);
        // The middle pixel is read at the same coordinates in the shown bitmap, which assumes it
        // is the same size as the server picture.
        int x = server.getWidth() / 2, y = server.getHeight() / 2;
        assertEquals(server.getPixel(x, y), original.getPixel(x, y));

        ((SeekBar) activity.findViewById(R.id.saturationSeekBar)).setProgress(0);
        // Saturation 0 should produce grey, with red, green and blue within 1 of each other.
        int grey = shown(activity).getPixel(x, y);
        assertEquals(Color.red(grey), Color.green(grey), 1);
        assertEquals(Color.green(grey), Color.blue(grey), 1);

        ((SeekBar) activity.findViewById(R.id.hueSeekBar)).setProgress(120);
        ((SeekBar) activity.findViewById(R.id.saturationSeekBar)).setProgress(100);
        // A hue of 120 at saturation 100 must change the middle pixel; otherwise the return to hue
        // 0 below would prove nothing.
        assertTrue(shown(activity).getPixel(x, y) != original.getPixel(x, y));
        ((SeekBar) activity.findViewById(R.id.hueSeekBar)).setProgress(0);
        // saturation 100, hue 0 and blur 0 give the original again, not a result built on the last one
        assertEquals(original.getPixel(x, y), shown(activity).getPixel(x, y));

        ((SeekBar) activity.findViewById(R.id.blurSeekBar)).setProgress(250);
        // After a blur, reset must show the very same original bitmap object (assertSame, not only
        // equal pixels) and put the blur slider back to 0.
        activity.findViewById(R.id.resetButton).performClick();
        assertSame(activity.bmp[0], shown(activity));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.blurSeekBar)).getProgress());
    }

    @Test
    public void theLowestSliderStaysAboveTheBanner() {
        AdjustActivity activity = open();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The banner is taken as the last child of the content frame, so it has to be added after
        // the layout.
        View banner = content.getChildAt(content.getChildCount() - 1);
        View hue = activity.findViewById(R.id.hueSeekBar);
        int[] bannerAt = new int[2], hueAt = new int[2];
        banner.getLocationInWindow(bannerAt);
        hue.getLocationInWindow(hueAt);
        assertEquals("com.yandex.mobile.ads.banner.BannerAdView", banner.getClass().getName());
        assertTrue(banner.getHeight() > 0);
        // The check uses window coordinates: the bottom of the hue slider, the lowest slider, must
        // not pass below the banner's top edge.
        assertTrue(hueAt[1] + hue.getHeight() <= bannerAt[1]);
    }

    @Test
    public void setOnTheHomeScreenSetsTheWallpaperWithASnackbarThenTheInterstitial() {
        AdjustActivity activity = open();
        activity.findViewById(R.id.setButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // button2 is the home-screen choice, as the expected message ending in home_screen shows.
        button(dialog, R.id.button2).performClick();
        assertFalse(dialog.isShowing());

        WallpaperManager wallpapers = WallpaperManager.getInstance(activity);
        // Only the system (home) wallpaper gets a bitmap; the lock screen stays unset.
        assertNotNull(shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertNull(shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_LOCK));
        // Running the looper lets the posted message appear before the view tree is searched for
        // its text.
        shadowOf(Looper.getMainLooper()).idle();
        String message = activity.getString(R.string.wallpaper_set) + activity.getString(R.string.home_screen);
        assertTrue(holdsText(activity.getWindow().getDecorView(), message));

        android.content.SharedPreferences adPrefs = activity.getSharedPreferences(activity.getString(R.string.prefs_name), 0);
        // The interstitial is only seen through its record: the test waits until ad_showed_time in
        // the prefs file named by R.string.prefs_name holds a positive time.
        waitUntil(() -> adPrefs.getLong("ad_showed_time", 0) > 0);
    }

    @Test
    public void saveToGalleryAsksThenSavesThePictureAfterTheReward() {
        AdjustActivity activity = open();
        // The streams must be registered before the click, because the save writes through the
        // content resolver.
        ByteArrayOutputStream saved = nextGalleryPicture(activity);
        activity.findViewById(R.id.setButton).performClick();
        Dialog setDialog = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle(); // the rewarded ad loads
        // button1 (save to gallery) first asks for permission through the unlock dialog and writes
        // nothing yet, as the size check below confirms.
        button(setDialog, R.id.button1).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(holdsText(ask.getWindow().getDecorView(), activity.getString(R.string.unlock_dialog_message)));
        assertEquals(0, saved.size());
        button(ask, R.id.okButton).performClick();

        // The picture is saved only after the rewarded flow completes, and not at once, so the
        // test waits for the first written bytes.
        waitUntil(() -> saved.size() > 0);
        Bitmap picture = BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size());
        // The saved picture keeps the width of imgBitmap, so it is the edited picture at full
        // size.
        assertEquals(activity.imgBitmap.getWidth(), picture.getWidth());
        assertFalse(setDialog.isShowing());
    }

    @Test
    public void systemInstallerHandsThePictureToTheWallpaperApps() {
        AdjustActivity activity = open();
        ByteArrayOutputStream picture = nextGalleryPicture(activity);
        activity.findViewById(R.id.setButton).performClick();
        // With button5 the picture is written before the click returns, which the size check right
        // after relies on.
        button(ShadowDialog.getLatestDialog(), R.id.button5).performClick();
        assertTrue(picture.size() > 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/*", attach.getType());
        assertNotNull(attach.getData());
    }

    @Test
    public void casNetworksSetTheWallpaperThroughThePreparationDialog() {
        AdjustActivity activity = open();
        activity.findViewById(R.id.setButton).performClick();
        // the network decides at the click (the CAS SDK itself is not needed for this path)
        Advert.adNetwork = Advert.CAS;
        button(ShadowDialog.getLatestDialog(), R.id.button3).performClick();
        Advert.adNetwork = Advert.ADFOX;
        Dialog prep = ShadowDialog.getLatestDialog();
        View ok = prep.findViewById(R.id.okButton);
        // The OK button stays invisible while the preparation progress runs; two seconds of looper
        // time bring it to 100% and show the button.
        assertEquals(View.INVISIBLE, ok.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, ok.getVisibility());
        assertEquals("100%", ((CircularProgressBar) prep.findViewById(R.id.prepProgressBar)).getTitle());
        WallpaperManager wallpapers = WallpaperManager.getInstance(activity);
        // Nothing is set on the lock screen until OK is pressed in the preparation dialog.
        assertNull(shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_LOCK));
        ok.performClick();
        assertNotNull(shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_LOCK));
    }

    @Test
    public void shareSendsThePictureThroughAShareIntent() {
        AdjustActivity activity = open();
        ByteArrayOutputStream picture = nextGalleryPicture(activity);
        activity.findViewById(R.id.shareButton).performClick();
        // The picture is written before the chooser starts, and the SEND intent inside it carries
        // the picture's URI as EXTRA_STREAM.
        assertTrue(picture.size() > 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void secondEditorAdjustsThePhotoSharesItAndResets() {
        AdjustActivityNew activity = Robolectric.buildActivity(AdjustActivityNew.class, editor(AdjustActivityNew.class, false)).setup().get();
        waitUntil(() -> activity.bmp[0] != null);
        // In photo mode the second editor hides wishView.
        assertEquals(View.INVISIBLE, activity.wishView.getVisibility());
        ((SeekBar) activity.findViewById(R.id.saturationSeekBar)).setProgress(0);
        // Registered after the saturation change and just before sharing, so the captured bytes
        // are the shared, adjusted picture.
        ByteArrayOutputStream picture = nextGalleryPicture(activity);
        activity.findViewById(R.id.shareButton).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        Bitmap sent = BitmapFactory.decodeByteArray(picture.toByteArray(), 0, picture.size());
        int grey = sent.getPixel(sent.getWidth() / 2, sent.getHeight() / 2);
        // The shared middle pixel is grey within 2 per channel and differs from the original, so
        // the adjusted picture was shared and not the source.
        assertEquals(Color.red(grey), Color.green(grey), 2);
        assertEquals(Color.green(grey), Color.blue(grey), 2);
        assertTrue(activity.bmp[0].getPixel(sent.getWidth() / 2, sent.getHeight() / 2) != grey);

        activity.findViewById(R.id.resetButton).performClick();
        assertSame(activity.bmp[0], shown(activity));
    }

    @Test
    public void aResultAfterSetReopensTheSetDialogInsteadOfSharing() {
        AdjustActivityNew activity = Robolectric.buildActivity(AdjustActivityNew.class, editor(AdjustActivityNew.class, false)).setup().get();
        waitUntil(() -> activity.bmp[0] != null);
        activity.findViewById(R.id.setButton).performClick();
        Dialog set = ShadowDialog.getLatestDialog();
        set.dismiss();
        // A result with request code 1 and RESULT_OK, and null data, must bring up a new showing
        // dialog in place of the dismissed one and start no activity such as a share chooser.
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        assertTrue(ShadowDialog.getLatestDialog() != set && ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backOffersTheRateDialogUntilTheAppIsRated() {
        AdjustActivity activity = open();
        // While the app is not rated, back shows the rating dialog and leaves the activity
        // running.
        activity.findViewById(R.id.backButton).performClick();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        assertNotNull(rate.findViewById(R.id.ratingBar));
        assertFalse(activity.isFinishing());

        // apply updates the in-memory preferences at once, so the back press right after already
        // sees rated as true and finishes.
        activity.getSharedPreferences("com.landalin.christmaswallpapers", 0).edit().putBoolean("rated", true).apply();
        rate.dismiss();
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    static boolean holdsText(View view, String text) {
        // Depth-first search of the view tree that stops at the first match. contentEquals
        // compares characters, so styled text such as a Spannable still matches plain text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) if (holdsText(group.getChildAt(i), text)) return true;
        }
        return false;
    }
}
