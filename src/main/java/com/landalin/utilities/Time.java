/*
 * Formats durations and clock times as text: two minute:second forms and three hour:minute forms,
 * the last two reading local time through Calendar.
 */
package com.landalin.utilities;

import java.util.Calendar;

public final class Time {

    /**
     * 125000 ms gives 2 min 5 s, shown as "02:05"; minutes do not wrap, so one hour shows as
     * "60:00".
     */
    public static String getStrTime(long timeMiliseconds) {
        long seconds = timeMiliseconds / 1000;
        long minutes = seconds / 60;
        seconds %= 60;

        return String.format("%02d:%02d", minutes, seconds);
    }

    public static String getStrTime(int minutes, int seconds) {
        // Only seconds wrap, with no carry into minutes: (1, 75) gives "01:15".
        seconds %= 60;

        return String.format("%02d:%02d", minutes, seconds);
    }

    public static String getHMTime(long timeMinuties) {
        long hours = timeMinuties / 60;
        // For 130: hours is 2, and minutes is 130 - 7200/60 = 10, giving "2:10".
        long minutes = timeMinuties - (3600 * hours) / 60;

        return String.format("%d:%02d", hours, minutes);
    }

    public static String getHoursMinuties(long milliseconds) {
        long minutes = milliseconds / 1000 / 60;
        long hours = minutes / 60;
        // 5400000 ms is 90 minutes, which gives "1:30".
        minutes %= 60;

        return String.format("%d:%02d", hours, minutes);
    }

    public static String getCurrentTime() {
        Calendar cal = Calendar.getInstance();
        // Uses the 24-hour clock in the default time zone; the hour is unpadded, as in "9:05".
        long hours = cal.get(Calendar.HOUR_OF_DAY);
        long minutes = cal.get(Calendar.MINUTE);

        return String.format("%d:%02d", hours, minutes);
    }

    public static String getTime(long milliseconds) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(milliseconds);
        long hours = cal.get(Calendar.HOUR_OF_DAY);
        long minutes = cal.get(Calendar.MINUTE);

        return String.format("%d:%02d", hours, minutes);
    }
}
