/*
 * Runs NetworkUtilsKt's helpers against the local content server that TestContent starts before
 * and stops after each test. The download helpers report through a Kotlin callback, which the
 * tests store in an AtomicReference where null means not yet called, and then wait up to 20 s for
 * it. Results are checked against the MediaStore images table and the reported boolean.
 */
package com.landalin.adverts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;

import com.landalin.testing.TestContent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

    @Before
    public void startServer() throws Exception {
        TestContent.start();
    }

    @After
    public void stopServer() {
        TestContent.stop();
    }

    @Test
    public void ipCheckGivesThisMachinesAddress() {
        // Expects the loopback address, as the check runs against the local server.
        assertEquals("127.0.0.1", NetworkUtilsKt.getIPAddress());
    }

    @Test
    public void storageFolderIsSavedToTheGallery() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AtomicReference<Boolean> saved = new AtomicReference<>();
        NetworkUtilsKt.downloadAllFilesFromFolder(app, "cats", ok -> {
            saved.set(ok);
            return Unit.INSTANCE;
        });
        TestContent.waitFor(() -> saved.get() != null, 20000);
        assertTrue(saved.get());
        try (Cursor images = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // Saving the cats folder must leave six images in MediaStore and report true.
            assertEquals(6, images.getCount());
        }

        AtomicReference<Boolean> missing = new AtomicReference<>();
        // A file the server lacks must report false.
        NetworkUtilsKt.downloadFileToGallery(app, "cats/none.png", "none.png", ok -> {
            missing.set(ok);
            return Unit.INSTANCE;
        });
        TestContent.waitFor(() -> missing.get() != null, 20000);
        assertFalse(missing.get());
    }

    @Test
    public void folderWithAFileGoneBeforeItsDownloadIsNotReportedSaved() throws Exception {
        AtomicReference<Boolean> saved = new AtomicReference<>();
        shadowOf(Looper.getMainLooper()).idle();
        NetworkUtilsKt.downloadAllFilesFromFolder(RuntimeEnvironment.getApplication(), "cats", ok -> {
            saved.set(ok);
            return Unit.INSTANCE;
        });
        // Sleeps in 10 ms steps, up to 20 s, until the main looper has work, taken as the folder
        // listing having arrived, so the file is deleted before it is fetched.
        for (int i = 0; i < 2000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10); // the folder is listed
        assertTrue(TestContent.file("cats/cat6.png").delete());
        TestContent.waitFor(() -> saved.get() != null, 20000);
        // One missing file makes the whole folder's result false.
        assertFalse(saved.get());
    }
}
