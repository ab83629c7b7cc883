/*
 * Schedules and cancels a repeating wake-up broadcast to a receiver class chosen by the caller.
 * The alarm first fires at the next 6:00 local time and then repeats hourly. Both methods build
 * the same broadcast PendingIntent, with request code 0 and the same target class, so cancelAlarm
 * removes what initAlarm set. initAlarm also clears any earlier alarm before setting the new one.
 */
package com.landalin.adverts.notifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.Calendar;

public class MyAlarmManager {

    public static void cancelAlarm(Activity context, Class<?> cls) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent myIntent = new Intent(context, cls);
        // The request code and the target class must stay identical to those in initAlarm, because
        // AlarmManager.cancel only removes an alarm whose PendingIntent matches.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_IMMUTABLE);
        myIntent.setData(Uri.parse("custom://" + System.currentTimeMillis()));
        alarmManager.cancel(pendingIntent);

    }

    public static void initAlarm(Activity context, Class<?> cls) {

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent myIntent = new Intent(context, cls);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_IMMUTABLE);


        // cancel any previously scheduled alarm before setting a new one
        myIntent.setData(Uri.parse("custom://" + System.currentTimeMillis()));
        alarmManager.cancel(pendingIntent);


        Calendar calendar = Calendar.getInstance();
        Calendar now = Calendar.getInstance();

        // 6:00:00 today; tomorrow once that has passed.
        calendar.set(Calendar.HOUR_OF_DAY, 6);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        // Example: called at 07:30, 6:00 today has already passed, so the first broadcast is at
        // 6:00 tomorrow. Called at 05:15, it fires at 6:00 today.
        if (now.after(calendar)) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            Log.e("Hey", "Added a day");
        }

        // repeat every hour
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_HOUR, pendingIntent);

        Log.e("alarmManager", "Alarms set for every 15 minute");



    }
}
