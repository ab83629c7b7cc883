/*
 * Checks that UnlockHelper's flags outlive the helper object. A helper built with sizes 6 and 5
 * starts with four and three leading entries unlocked. A change made through it is read back by a
 * second helper, and updateTable overwrites only as many leading entries as the array it gets.
 */
package com.landalin.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnlockHelperTest {

    @Test
    public void anItemUnlockedStaysUnlockedAfterReopeningAndCanBeLockedAgain() {
        UnlockHelper helper = new UnlockHelper(RuntimeEnvironment.getApplication(), 6, 5);
        assertArrayEquals(new boolean[]{true, true, true, true, false, false}, helper.getAll(UnlockHelper.TABLE_1));
        assertArrayEquals(new boolean[]{true, true, true, false, false}, helper.getAll(UnlockHelper.TABLE_2));
        // With TABLE_1 at [T,T,T,T,F,F], index 5 is the sixth entry. The reopened helper's
        // getSelected is expected to give {1,2,3,4,6}, the unlocked entries counted from 1.
        assertEquals(1, helper.update(UnlockHelper.TABLE_1, 5, "true"));

        UnlockHelper reopened = new UnlockHelper(RuntimeEnvironment.getApplication(), 6, 5);
        assertTrue(reopened.get(UnlockHelper.TABLE_1, 5));
        assertArrayEquals(new int[]{1, 2, 3, 4, 6}, reopened.getSelected(UnlockHelper.TABLE_1));
        // Two values replace entries 0 and 1 of [T,T,T,F,F] and leave the rest, giving
        // [F,F,T,F,F].
        reopened.updateTable(UnlockHelper.TABLE_2, new boolean[]{false, false});
        assertArrayEquals(new boolean[]{false, false, true, false, false}, reopened.getAll(UnlockHelper.TABLE_2));
    }
}
