/*
 * A Robolectric test that binds one MyGame through MyGamesAdapter in a RecyclerView placed inside
 * a running MainActivityNew. It waits for the row's icon to load from the test content, then
 * checks the shown name and the store URI that a tap on the card opens.
 */
package com.landalin.wallpaperslib.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.landalin.adverts.MyGame;
import com.landalin.testing.TestContent;
import com.landalin.wallpaperslib.R;
import com.landalin.wallpaperslib.ui.MainActivityNew;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyGamesAdapterTest {

    @After
    public void stopServer() {
        TestContent.stop();
    }

    @Test
    public void showsTheGamesWithTheirServerIconsAndATapOpensTheGameInTheStore() throws Exception {
        TestContent.start();
        MainActivityNew screen = Robolectric.buildActivity(MainActivityNew.class).setup().get();
        // The icon is given as a file name and the link as a package id; the adapter turns them
        // into a loaded icon and a store URI.
        MyGame game = new MyGame();
        game.icon = "cats_puzzle.png";
        game.name = "Cats Puzzle";
        game.link = "com.landalin.catspuzzle";
        // Adds the game to the activity's own myGames list, which is the same list handed to the
        // adapter.
        screen.myGames.add(game);
        RecyclerView list = new RecyclerView(screen);
        list.setLayoutManager(new LinearLayoutManager(screen));
        list.setAdapter(new MyGamesAdapter(screen, screen.myGames));
        ((ViewGroup) screen.findViewById(android.R.id.content)).addView(list);

        // Polls with a limit of 20000 ms until one row is laid out and its icon has a drawable.
        // Laying out a row needs the list attached to the activity's content view.
        TestContent.waitFor(() -> list.getChildCount() == 1
                && ((ImageView) list.getChildAt(0).findViewById(R.id.iconView)).getDrawable() != null, 20_000);
        assertEquals("Cats Puzzle", ((TextView) list.getChildAt(0).findViewById(R.id.nameView)).getText().toString());

        list.getChildAt(0).findViewById(R.id.cardView).performClick();
        // The tap starts an activity whose data is the store catalog URI followed by the game's
        // link.
        assertEquals("rustore://catalog/app/com.landalin.catspuzzle", shadowOf(screen).getNextStartedActivity().getDataString());
    }
}
