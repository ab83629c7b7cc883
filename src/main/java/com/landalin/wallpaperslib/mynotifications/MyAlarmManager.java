/*
 * Schedules and cancels an hourly broadcast to a given receiver class, with the first trigger at
 * the next 6:00 local time. Both methods build the same broadcast PendingIntent, with request code
 * 0 and the same target class. That matching intent is what lets cancelAlarm and the cancel inside
 * initAlarm find an alarm set earlier.
 */
package com.landalin.wallpaperslib.mynotifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.Calendar;

public class MyAlarmManager {
    /**
     * Removes any alarm registered with an equal PendingIntent for cls; it does nothing if none is
     * set.
     */
    public static void cancelAlarm(Activity activity, Class<?> cls){
        AlarmManager alarmMgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(activity, cls);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        intent.setData(Uri.parse("custom://" + System.currentTimeMillis()));
        alarmMgr.cancel(pendingIntent);
    }

    public static void initAlarm(Activity activity, Class<?> cls){
        AlarmManager alarmMgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(activity, cls);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        intent.setData(Uri.parse("custom://" + System.currentTimeMillis()));

        // Clears any earlier alarm for this intent before the new schedule is set.
        alarmMgr.cancel(pendingIntent);


        // Start the alarm at 6:00, then repeat every hour
        Calendar calendar = Calendar.getInstance();
        Calendar current = Calendar.getInstance();

        // 6:00 today; tomorrow once that has passed.
        calendar.set(Calendar.HOUR_OF_DAY, 6);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        // Example: called at 9:30, today's 6:00 has passed, so the first trigger is 6:00 tomorrow;
        // called at 5:00, it fires at 6:00 today.
        if(current.after(calendar)){
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            Log.e("Hey", "Added a day");
        }
         // The interval is one hour. RTC does not wake the device.
         alarmMgr.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(),
                 AlarmManager.INTERVAL_HOUR, pendingIntent);

        Log.e("alarmManager", "Alarms set for every 15 minute");

    }



}
