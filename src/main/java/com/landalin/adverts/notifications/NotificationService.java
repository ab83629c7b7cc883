/*
 * An IntentService that posts one notification for each intent it handles, taking its text from a
 * string-array resource. It rotates through that array with a position kept in shared preferences.
 * onHandleIntent reads and advances the position through getMessage. showNotification then makes
 * sure a channel keyed by the package name exists, and posts a notification that reopens the app's
 * launch activity when tapped.
 */
package com.landalin.adverts.notifications;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.landalin.adverts.R;

public class NotificationService extends IntentService {
    public NotificationService() {
        // Worker thread name passed to IntentService. The no-argument constructor is the one the
        // system uses when it instantiates the service.
        super("mainservice");
    }

    public NotificationService(String name) {
        super(name);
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

    @Override
    public void onHandleIntent(Intent intent) {

        showNotification(getMessage());
    }

    /**
     * Returns the message at the stored position and saves the next position, wrapping to 0 after
     * the last entry. For example, with 3 messages and stored index 2, it returns messages[2] and
     * stores 0. The stored index must be below the array length, otherwise the array access
     * throws.
     */
    private String getMessage() {
        Context context = getApplicationContext();
        SharedPreferences storage = context.getSharedPreferences(
                context.getString(R.string.prefs_name), MODE_PRIVATE);

        int index = storage.getInt("not_message_index", 0);

        Log.d("not_message_index", Integer.toString(index));

        String[] messages = context.getResources().
                getStringArray(R.array.not_messages_array);

        String message = messages[index];

        index++;
        if (index >= messages.length) {
            index = 0;
        }

        storage.edit().putInt("not_message_index", index).apply();
        return message;
    }


    private void showNotification(String message) {
        // Build a PendingIntent that can be used to launch the UI.
        Context context = getApplicationContext();
        String packName = getApplicationContext().getPackageName();

        Log.e("packName= ", packName);
        // Relies on the package having a launcher activity, because the returned intent is used
        // without a null check. NEW_TASK combined with CLEAR_TASK starts the activity as a fresh
        // task, replacing any existing one.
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

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, packName)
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

        // The fixed id 0 makes each new notification replace the previous one instead of stacking.
        notificationManager.notify(0, builder.build());
    }

    private void createNotificationChannel() {
        String packName = getApplicationContext().getPackageName();
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        CharSequence name = "my_chanel_name";
        String description = "my_chanel_description";
        // The channel id is the package name, matching the id given to the builder in
        // showNotification. Creating a channel that already exists does not change its importance.
        NotificationChannel channel = new NotificationChannel(packName, name, importance);
        channel.setDescription(description);
        NotificationManager notificationManager = getApplicationContext().getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }
}
