/*
 * A WorkManager worker that posts one rotating reminder notification and then schedules its own
 * next run, forming a daily chain. doWork takes the next message from a string-array resource,
 * using a position kept in shared preferences. It shows the message on channel "1001" with a tap
 * action that relaunches the app. It then calls initOneTimeWorker, which cancels all existing work
 * and enqueues a fresh one-time request delayed by a day. This rescheduling happens even when
 * showing the notification fails or is skipped.
 */
package com.landalin.adverts.notifications;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.landalin.adverts.R;

public class NotificationWorker extends Worker {

    Class<?> cls;

    public NotificationWorker(@NonNull Context context,
                              @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();

        Log.d("doWork", "doWork: start");
        try {
            // A NameNotFoundException is only printed, so a failure here neither fails the work
            // nor stops the reschedule below.
            showNotification(getMessage());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Enqueues the next run. initOneTimeWorker cancels all work first, so after each run only
        // one pending request of this chain exists.
        WorkManager.initOneTimeWorker(context, NotificationMessagesKt.getNotMessages());

        return Result.success();
    }


    /**
     * Same rotation and preference key as in NotificationService, so both classes share one
     * position. For example, with 4 messages and stored index 3, it returns messages[3] and stores
     * 0.
     */
    private String getMessage(){

        Context context = getApplicationContext();
        SharedPreferences storage = context.getSharedPreferences(
                context.getString(R.string.prefs_name), Context.MODE_PRIVATE);

        int index = storage.getInt("not_message_index", 0);

        Log.d("not_message_index", Integer.toString(index));

        String[] messages=context.getResources().
                getStringArray(R.array.not_messages_array);

        String message = messages[index];

        index++;
        if(index>=messages.length){
            index=0;
        }

        storage.edit().putInt("not_message_index", index).apply();
        return message;
    }

    private void showNotification(String message) throws PackageManager.NameNotFoundException {
        //Pack Info
        Context context = getApplicationContext();
        String packName= getApplicationContext().getPackageName();

        Log.e("packName= ", packName);

        // Requires a launcher activity, because the intent is used without a null check.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(packName);

        launch.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent resultPendingIntent = PendingIntent
                .getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE);
        // Build notification, setting the PendingIntent.

        createNotificationChannel();

        Bitmap bitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(),
                R.drawable.ic_info);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "1001")
                .setSmallIcon(R.drawable.white_notification_icon)
                .setLargeIcon(bitmap)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent);

        // Get an instance of the NotificationManager service
        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(context);

        // Build the notification and issues it with notification manager.

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Without the POST_NOTIFICATIONS permission, the notification is dropped silently
            // after the channel has been created, and doWork still reports success.
            return;
        }
        // Id 0 makes each notification replace the previous one.
        notificationManager.notify(0, builder.build());

    }

    private void createNotificationChannel() {

        Log.e("packName= ", getApplicationContext().getPackageName());

        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        CharSequence name = "my_chanel_name";
        String description = "my_chanel_description";
        // The channel id "1001" must match the id passed to the builder in showNotification, or
        // the notification has no channel to be posted on from Android 8 onward.
        NotificationChannel channel = new NotificationChannel("1001", name, importance);
        channel.setDescription(description);
        NotificationManager notificationManager = getApplicationContext().getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }


    public void setClass(Class<?> cls) {
        this.cls = cls;
    }
}
