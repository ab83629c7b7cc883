/*
 * Takes quotes through MySQLite's favourites table. getAll on the empty table returns null. Rows
 * added get ids 1 and 2 in insertion order, although each Quote passed in carries id 0. Rows can
 * be found by text or id, updated from a changed Quote and deleted by text.
 */
package com.landalin.wallpaperslib.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MySQLiteTest {

    @Test
    public void aStoredQuoteIsFoundAgainChangedAndDeleted() {
        MySQLite db = new MySQLite(RuntimeEnvironment.getApplication());
        assertNull(db.getAll(MySQLite.TABLE_FAVORITES));
        db.add(MySQLite.TABLE_FAVORITES, new Quote(0, "Cats rule", "Tom", 3, true));
        db.add(MySQLite.TABLE_FAVORITES, new Quote(0, "Dogs drool", "Rex", 4, true));

        Quote found = db.get(MySQLite.TABLE_FAVORITES, "Dogs drool");
        assertEquals(2, found.id);
        assertEquals("Rex", found.name);
        assertEquals(4, found.category);
        assertEquals("Cats rule", db.select(MySQLite.TABLE_FAVORITES, 1).quote_full);
        // The test reads this Cursor without moving it, so get must return it already on the row;
        // the caller closes it.
        Cursor byId = db.get(MySQLite.TABLE_FAVORITES, 1);
        assertEquals("Tom", byId.getString(MySQLite.COL_NAME));
        byId.close();

        found.quote_full = "Dogs rule too";
        assertEquals(1, db.update(MySQLite.TABLE_FAVORITES, found));
        assertTrue(db.inTable(MySQLite.TABLE_FAVORITES, "Dogs rule too"));
        assertEquals(1, db.delete(MySQLite.TABLE_FAVORITES, "Cats rule"));
        assertEquals(1, db.getAll(MySQLite.TABLE_FAVORITES).size());
        // The check that isCreated is false for TABLE_MY_QUOTES comes after favourites were
        // written, so writing one table leaves the other unreported.
        assertFalse(db.isCreated(MySQLite.TABLE_MY_QUOTES));
    }
}
