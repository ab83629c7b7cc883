/*
 * A WorkManager worker that, on each run, reads a first-launch flag from a private preferences
 * file and posts a notification only when the flag is already cleared. The flag is cleared after
 * the check, so the very first run is silent and every later run notifies. showNotification
 * creates a high-importance channel, then builds a notification that opens MainActivityNew when
 * tapped and removes itself afterwards.
 */
package com.landalin.wallpaperslib.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.landalin.utilities.Time;
import com.landalin.wallpaperslib.R;
import com.landalin.wallpaperslib.ui.MainActivityNew;

public  class NotifyWorker extends Worker {

    public static final String TAG = "NotifyWorker";
    public static  String EXTRA_TITLE = "working";
    public static String EXTRA_TEXT = "working";

    public NotifyWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        Log.d("CONSTRUCTOR", "doWork: "+ Time.getCurrentTime());
    }

    @Override
    public Result doWork() {
        Log.d(TAG, "doWork: "+ Time.getCurrentTime());

        //SharedPrefs
        SharedPreferences pref = getApplicationContext().getSharedPreferences("com.landalin.christmaswallpapers", Context.MODE_PRIVATE);
        // A missing key defaults to true, so a fresh install counts as the first run.
        boolean firstLaunch = pref.getBoolean("is_first_time", true);
        if (!firstLaunch)
           showNotification(getApplicationContext());

        //First launch
        pref.edit().putBoolean("is_first_time", false).apply();



        // Success is returned whether or not a notification was posted, so WorkManager has no
        // failure to retry.
        return Result.success();
    }

    public  void showNotification(Context context) {
        String appName = context.getResources().getString(R.string.app_name);

        // Create the pending intent and add it to the notification
        Intent intent = new Intent(context, MainActivityNew.class);
        Bundle extras = new Bundle();
        intent.putExtras(extras);
        intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse one PendingIntent and
        // refresh its extras instead of creating new ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel
                notificationChannel =
                new NotificationChannel("your_name", appName, NotificationManager.IMPORTANCE_HIGH);

        // Calling this on every run is allowed, because creating an existing channel id does not
        // reset the importance the user may have changed.
        notificationManager.createNotificationChannel(notificationChannel);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLights(Color.RED, 300, 300)
                .setChannelId("your_name")
                .setContentTitle(context.getResources().getString(R.string.notification_title));

        builder.setContentIntent(pendingIntent);
        builder.setContentText(context.getResources().getString(R.string.rate_title));
        builder.setAutoCancel(true);

        Notification notification = builder.build();
        // The fixed id 1 makes each new notification replace the previous one rather than stack.
        notificationManager.notify(1, notification);
    }
}
