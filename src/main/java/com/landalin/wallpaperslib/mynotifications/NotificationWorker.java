/*
 * A WorkManager worker that posts one notification with a rotating message and then schedules its
 * successor, so one-time jobs form a repeating chain. The messages arrive as a string array in the
 * input data under "messages". The rotation index is persisted under the same preferences key that
 * NotificationService uses. If POST_NOTIFICATIONS is not granted, nothing is posted, but the chain
 * is still rescheduled.
 */
package com.landalin.wallpaperslib.mynotifications;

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

import com.landalin.wallpaperslib.R;

public class NotificationWorker extends Worker {
    Class<?> cls;

    public NotificationWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Returns the message at the stored index and stores the next index, wrapping to 0; with 4
     * messages and a stored 3 it returns messages[3] and stores 0.
     */
    private String getNotMessage(String[] messages){
        Context context = this.getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.prefs_name), Context.MODE_PRIVATE);
        int not_message_index = sharedPref.getInt("not_message_index", 0);
        Log.d("not_message_index", Integer.toString(not_message_index));
        // The stored index must be below messages.length; it is shared with NotificationService,
        // which rotates through a different array resource.
        String message = messages[not_message_index];
        int nextIndex = not_message_index + 1;
        if (nextIndex >= messages.length) nextIndex = 0;
        sharedPref.edit().putInt("not_message_index", nextIndex).apply();
        return message;
    }

    public void setClass(Class<?> cls){
        this.cls = cls;
    }

    private void showNotification(String message) throws PackageManager.NameNotFoundException {
        Context context = this.getApplicationContext();
        String packName = this.getApplicationContext().getPackageName(); // get package name

        Log.e("packName= ", packName);

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packName);
        // A tap clears the existing task and starts the launcher activity fresh.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent =  PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        createNotificationChannel();
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        // Channel id "1001" must match the one registered in createNotificationChannel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "1001")
                .setSmallIcon(R.drawable.white_notification_icon)
                .setLargeIcon(bitmap)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // The check comes after the builder is made; without the grant the method returns quietly,
        // and doWork still reports success and reschedules.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The fixed id 0 replaces any notification this worker posted before.
        notificationManager.notify(0, builder.build());
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        Log.d("doWork", "doWork: start");

        // Null when the request was enqueued without a "messages" entry; both schedulers in
        // WorkManager always supply it.
        String[] messages = getInputData().getStringArray("messages");

        try {
            showNotification(getNotMessage(messages));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Schedule the next one-time notification
        WorkManager.initOneTimeWorker(context);
        // Success is returned even when nothing was posted, so WorkManager never retries this run.
        return Result.success();
    }

    private void createNotificationChannel() {
        Context context = this.getApplicationContext();
        String packName = this.getApplicationContext().getPackageName(); // get package name

        Log.e("packName= ", packName);
        CharSequence name = "my_chanel_name";
        String description = "my_chanel_description";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // Registering an existing id leaves that channel unchanged, so calling this before every
        // post is harmless.
        NotificationChannel channel = new NotificationChannel("1001", name, importance);
        channel.setDescription(description);
        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }
}
