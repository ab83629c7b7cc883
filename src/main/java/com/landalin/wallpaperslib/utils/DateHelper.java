/*
 * Works out when fixed events occur and turns the time left until them into countdown strings.
 * getEventDate yields a moment in epoch milliseconds. howManyTimeToDate turns such a moment into
 * the milliseconds still left, or -1 once it has passed. getDays, getSeconds, getHours and getMins
 * each pass their argument through howManyTimeToDate, so they all expect an absolute event moment
 * rather than a duration. getMonthes and getStringDate work directly on timestamps.
 */
package com.landalin.wallpaperslib.utils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateHelper {

    /**
     * Event codes for getEventDate; its roll-over check covers only codes 0 through 3, so a new
     * yearly event has to fall inside that range, and MY_DATE lies outside it.
     */
    public static final int  CATOLIC_CHRISTMASS  = 0;
    public static final int NEW_YEAR = 1;
    public static final int  ORTHODOX_CHRISTMASS  = 2;
    public static final int CHINIES_NEW_YEAR = 3;
    public static final int MY_DATE = 4;

    /**
     * Returns the event moment in epoch milliseconds in the device time zone. A listed event is its
     * next coming date: this year's, or next year's once this year's day is over. An unlisted code
     * returns the current instant unchanged.
     */
    public static long getEventDate (int event) {
        // Starts from the current instant; the six-argument set leaves MILLISECOND untouched, so
        // results can lie up to 999 ms after midnight.
        Calendar today = Calendar.getInstance();

        switch (event) {
            case CATOLIC_CHRISTMASS :
                today.set(today.get(Calendar.YEAR), Calendar.DECEMBER,
                        25, 0,  0, 0);
                break;
            case NEW_YEAR :
                // Always takes next year, so even on 1 January the result is a year ahead and the
                // roll-over check below never fires for it.
                today.set(today.get(Calendar.YEAR) + 1, Calendar.JANUARY,
                        1, 0,  0, 0);
                break;
            case ORTHODOX_CHRISTMASS :
                today.set(today.get(Calendar.YEAR), Calendar.JANUARY,
                        8, 0,  0, 0);
                break;
            case CHINIES_NEW_YEAR :
                today.set(today.get(Calendar.YEAR), Calendar.JANUARY,
                    25, 0,  0, 0);
                    break;
            case MY_DATE :
                // The five-argument set leaves SECOND and MILLISECOND as they are; with the
                // default lenient Calendar, year 0 and day 0 roll back into the far past, so
                // howManyTimeToDate returns -1 for this moment.
                today.set(0, 0,
                        0, 0,  0);
                    break;
        }
        Calendar dayAgo = Calendar.getInstance();
        // Comparing against a day ago instead of now keeps the event on its own date for a full 24
        // hours after its midnight: Christmas at 00:00 still counts at 15:00 that day and rolls to
        // next year only just after midnight of the 26th.
        dayAgo.add(Calendar.DAY_OF_MONTH, -1);
        if (event >= CATOLIC_CHRISTMASS && event <= CHINIES_NEW_YEAR && today.before(dayAgo))
            today.add(Calendar.YEAR, 1);

        return  today.getTimeInMillis();

    }

    public void calcDate() {
    }
    /**
     * A moment equal to now gives 0; any moment already passed gives -1.
     */
    public static long howManyTimeToDate(long eventDate) {
        long currentTime = Calendar.getInstance().getTimeInMillis();
        if (eventDate < currentTime )
            return -1;
        else
            return eventDate - currentTime;
    }

    /**
     * Splits the time left into zero-padded days, hours within the day, minutes and seconds; a
     * passed event's -1 truncates to all "00".
     */
    public static MyDate  getDays(long delay) {
        double time = howManyTimeToDate(delay)/1000D;
        double minutes = time / 60D;
        double hours = minutes / 60D;
        // Removing whole days leaves the hours within the day: 93,600,000 ms left is 26 hours, so
        // rHours is 2 and iDays 1, giving "01", "02", "00", "00".
        double rHours = hours - (int) (hours / 24) * 24;
        int iHours = (int) rHours;
        double rMinutes = ((rHours % 60D) - (int) rHours) * 60D;
        int iMinutes = (int) rMinutes;
        double rSeconds = ((rMinutes % 60D) - iMinutes) * 60D;
        int iSeconds = (int) rSeconds;
        int iDays = (int)(hours / 24);
        String strHours = getStrVal(iHours);
        String strMinutes = getStrVal(iMinutes);
        String strDays = getStrVal(iDays);

        String strSeconds = getStrVal(iSeconds);
        return new MyDate("0", strDays, strHours, strMinutes, strSeconds);
    }

    public static MyDate  getSeconds(long delay) {
        // Integer division runs before the float conversion, so sub-second remainders and a passed
        // event's -1 both become 0; only total seconds reach MyDate, and totals above 16,777,216
        // lose precision as a float.
        float time = howManyTimeToDate(delay)/1000;
        int seconds = (int) time;
        float minutes = time / 60F;
        float hours = minutes / 60F;
        float rHours = hours - (int) (hours / 24) * 24;
        int iHours = (int) rHours;
        float rMinutes = ((rHours % 60F) - (int) rHours) * 60F;
        int iMinutes = (int) rMinutes;
        int iDays = (int)(hours / 24);
        String strHours = Integer.toString(iHours);
        String strMinutes = Integer.toString(iMinutes);
        String strDays = Integer.toString(iDays);

        String strSeconds = Integer.toString(seconds);
        return new MyDate("0", "0", "0", "0", strSeconds);
    }

    /**
     * Reports whole total hours plus unpadded minutes and seconds within the hour: 95,400 s left
     * gives hours 26.5, so "26" hours and "30" minutes.
     */
    public static MyDate  getHours(long delay) {
        long time = howManyTimeToDate(delay)/1000;
        float minutes = (float) time / 60F;
        float hours = minutes / 60F;
        float rHours = hours - (int) (hours / 24) * 24;
        float rMinutes = ((rHours % 60F) - (int) rHours) * 60F;
        int iMinutes = (int) rMinutes;
        float rSeconds = ((rMinutes % 60F) - iMinutes) * 60F;
        int iSeconds = (int) rSeconds;
        String strSeconds = Integer.toString(iSeconds);
        String strMinutes = Integer.toString(iMinutes);

        String strTotalHours = Integer.toString((int)hours);
        return new MyDate("0", "0", strTotalHours, strMinutes, strSeconds);
    }

    /**
     * Reports whole total minutes plus seconds within the minute: 95,430 s left gives minutes
     * 1590.5, so "1590" minutes and about "30" seconds.
     */
    public static MyDate  getMins(long delay) {
        long time = howManyTimeToDate(delay)/1000;
        float minutes = (float) time / 60F;
        float hours = minutes / 60F;
        float rHours = hours - (int) (hours / 24) * 24;
        int iHours = (int) rHours;
        float rMinutes = ((rHours % 60F) - (int) rHours) * 60F;
        int iMinutes = (int) rMinutes;
        float rSeconds = ((rMinutes % 60F) - iMinutes) * 60F;
        int iSeconds = (int) rSeconds;
        int iDays = (int)(hours / 24);
        String strSeconds = Integer.toString(iSeconds);
        String strTotalMinutes = Integer.toString((int)minutes);
        String strHours = Integer.toString(iHours);
        String strDays = Integer.toString(iDays);
        return new MyDate("0", "0", "0", strTotalMinutes, strSeconds);
    }
    public static String getStringDate(long value) {
        // Long date style in the device's default locale and time zone.
        DateFormat format = DateFormat.getDateInstance(DateFormat.LONG);

        return format.format(new Date(value));
    }

    /**
     * Counts month boundaries, ignoring day and time: March of one year to January of the next
     * gives 12 + 1 - 3 = 10, and the last day of a month to the first of the next gives 1. The
     * result is negative when secondDate is earlier.
     */
    public static int getMonthes (long firstDate, long secondDate) {
        Calendar dt = Calendar.getInstance();
        dt.setTimeInMillis(firstDate);
        int year = dt.get(Calendar.YEAR);
        int month =  1 + dt.get(Calendar.MONTH) ;

        dt = Calendar.getInstance();
        dt.setTimeInMillis(secondDate);
        int yearNext = dt.get(Calendar.YEAR);
        int monthNext = 1 + dt.get(Calendar.MONTH);
        int monthes = (yearNext-year)*12;
        monthes = monthNext - month + monthes;
        return monthes;
    }


    /**
     * Values below 10 get a leading zero, so 7 becomes "07"; 123 stays three digits.
     */
    public static String getStrVal(int iValue) {
        String strResult = Integer.toString(iValue);
        if (iValue < 10) {
            strResult = "0" + strResult;
        }
        return  strResult;
    }
}
