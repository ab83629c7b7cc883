/*
 * Time's formatters do not wrap the leading unit: 3,725,000 ms reads "62:05" and 91,800,000 ms
 * reads "25:30".
 */
package com.landalin.utilities;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeTest {

    @Test
    public void formatsDurationsWithoutWrappingTheLargestUnit() {
        assertEquals("62:05", Time.getStrTime(3_725_000L));
        assertEquals("01:10", Time.getStrTime(1, 70));
        assertEquals("2:15", Time.getHMTime(135));
        assertEquals("25:30", Time.getHoursMinuties(91_800_000L));
    }
}
