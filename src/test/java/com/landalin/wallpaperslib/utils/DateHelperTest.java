/*
 * Plain JUnit tests of DateHelper. getDays splits the time left until a moment into two-digit day,
 * hour, minute and second strings; getEventDate gives the next New Year's midnight; a past moment
 * counts as zero.
 */
package com.landalin.wallpaperslib.utils;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import org.junit.Test;

public class DateHelperTest {

    @Test
    public void countdownSplitsTheTimeLeftIntoDaysHoursMinutesSeconds() {
        // 93,784,500 ms is 86,400 s + 7,200 s + 180 s + 4.5 s. The extra half second keeps the
        // seconds field at 04 while the clock moves on before getDays reads it.
        long event = Calendar.getInstance().getTimeInMillis() + 93_784_500L; // 1 d 2 h 3 min 4.5 s
        MyDate left = DateHelper.getDays(event);
        assertEquals("01", left.days);
        assertEquals("02", left.hours);
        assertEquals("03", left.minutes);
        assertEquals("04", left.seconds);
    }

    @Test
    public void nextNewYearIsTheFirstOfJanuaryOfNextYearAndAPastMomentCountsAsZero() {
        Calendar newYear = Calendar.getInstance();
        newYear.setTimeInMillis(DateHelper.getEventDate(DateHelper.NEW_YEAR));
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) + 1, newYear.get(Calendar.YEAR));
        assertEquals(Calendar.JANUARY, newYear.get(Calendar.MONTH));
        assertEquals(1, newYear.get(Calendar.DAY_OF_MONTH));
        assertEquals(0, newYear.get(Calendar.HOUR_OF_DAY));
        // A moment one second ago gives -1 from howManyTimeToDate and a days field of 00 from
        // getDays.
        assertEquals(-1, DateHelper.howManyTimeToDate(System.currentTimeMillis() - 1000));
        assertEquals("00", DateHelper.getDays(System.currentTimeMillis() - 1000).days);
    }
}
