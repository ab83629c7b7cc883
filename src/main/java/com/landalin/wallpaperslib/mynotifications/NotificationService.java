/*
 * An IntentService that, for each intent it handles, takes the next message from a string array in
 * rotation and posts it as a notification that opens the app's launch activity. The position in
 * the rotation is kept in SharedPreferences under not_message_index, the same file and key
 * NotificationWorker uses, so both advance one shared counter. The channel, whose id is the
 * package name, is registered before every post. The fixed notification id 0 makes each new
 * notification replace the previous one.
 */
package com.landalin.wallpaperslib.mynotifications;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.landalin.wallpaperslib.R;

public class NotificationService extends IntentService {

    /**
     * The system needs a no-argument constructor to create the service; the name given to super
     * names the service's worker thread.
     */
    public NotificationService() {
        super("mainservice");
    }

    public NotificationService(String name) {
        super(name);
    }

    /**
     * Returns the message at the stored index and saves index+1, wrapping to 0 at the end; with 3
     * messages the indices go 0, 1, 2, 0. apply() writes asynchronously.
     */
    private String getMessage(){
        Context context = this.getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.prefs_name), Context.MODE_PRIVATE);
        int not_message_index = sharedPref.getInt("not_message_index", 0);
        Log.d("not_message_index", Integer.toString(not_message_index));
        Resources res = context.getResources();
        String[] messages = res.getStringArray(R.array.not_messages_array);
        // The stored index must be within this array's length, which holds while only arrays of
        // the same size use the shared key.
        String message = messages[not_message_index];
        int nextIndex = not_message_index + 1;
        if (nextIndex >= messages.length) nextIndex = 0;
        sharedPref.edit().putInt("not_message_index", nextIndex).apply();
        return message;
    }

    private void showNotification(String message){
        Context context = this.getApplicationContext();
        String packName = this.getApplicationContext().getPackageName(); // get package name
        Log.e("packName= ", packName);

        // Relies on the app declaring a launcher activity; without one this returns null.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packName);
        // NEW_TASK with CLEAR_TASK makes a tap start a fresh task at the launcher activity instead
        // of resuming the existing back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent =  PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        // On API 26 and later a notification is shown only on an existing channel; registering an
        // id that already exists leaves that channel as it is.
        createNotificationChannel();
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, packName)
                .setSmallIcon(R.drawable.white_notification_icon)
                .setLargeIcon(bitmap)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(0, builder.build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("LOG_TAG", "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("LOG_TAG", "onDestroy");
    }

    /**
     * The channel id must equal the one passed to the builder in showNotification, here the
     * package name.
     */
    private void createNotificationChannel() {
        Context context = this.getApplicationContext();
        String packName = this.getApplicationContext().getPackageName(); // get package name

        //channel id = package name

        CharSequence name = "my_chanel_name";
        String description = "my_chanel_description";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(packName, name, importance);
        channel.setDescription(description);
        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }


    @Override
    public void onHandleIntent(@Nullable Intent intent) {
        showNotification(getMessage());
    }
}
