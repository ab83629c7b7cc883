/*
 * Robolectric tests that read the image names from a folder page served by TestContent, in two
 * ways. DirectoryLoader reports them through a callback, and the test waits for that;
 * Utils.loadImagesFromDirectory returns them directly. Each test starts the content itself, and
 * the @After method stops it afterwards.
 */
package com.landalin.wallpaperslib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.landalin.testing.TestContent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DirectoryLoaderTest {

    /**
     * The expected names, in page order, for the cards folder on both hosts.
     */
    private static final List<String> CARDS = Arrays.asList("cd1.jpg", "cd2.jpg", "cd3.jpg", "cd4.jpg");

    @After
    public void stopServer() {
        TestContent.stop();
    }

    @Test
    public void loadImagesHandsTheJpgLinksOfAFolderPageOrAnError() throws Exception {
        TestContent.start();
        List<String> found = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        // The callback appends to these lists, and the test waits for them to fill.
        DirectoryLoader.Callback callback = new DirectoryLoader.Callback() {
            @Override
            public void onResult(List<String> imageUrls) {
                found.addAll(imageUrls);
            }

            @Override
            public void onError(String error) {
                errors.add(error);
            }
        };
        DirectoryLoader.loadImages("http://wallpapers.example/christmas/cards/", callback);
        TestContent.waitFor(() -> !found.isEmpty(), 10_000);
        assertEquals(CARDS, found);

        // A missing folder must reach onError; only the fact that an error arrives is checked, not
        // its text.
        DirectoryLoader.loadImages("http://wallpapers.example/no/such/folder/", callback);
        TestContent.waitFor(() -> !errors.isEmpty(), 10_000);
    }

    @Test
    public void utilsLoadImagesFromDirectoryReadsTheSamePageInPlace() throws Exception {
        TestContent.start();
        assertEquals(CARDS, Utils.loadImagesFromDirectory("http://content-host.example/christmas/cards/"));
        // For a missing folder the direct call returns null rather than an empty list.
        assertNull(Utils.loadImagesFromDirectory("http://content-host.example/no/such/folder/"));
    }
}
