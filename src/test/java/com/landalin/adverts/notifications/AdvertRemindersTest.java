/*
 * Checks the advert app's reminders: the daily one-time worker, the notification service and the
 * repeating alarm. setUp grants notification permission and stores 2 in not_message_index, so both
 * the worker and the service are expected to post messages[2] from this app's not_messages_array.
 * WorkTesting from the wallpapers library starts WorkManager and finds work by tag; the worker is
 * run by its ID and must queue a new not_worker job. The alarm is read from the shadow alarm
 * manager through RemindersTest's receiver and lookup.
 */
package com.landalin.adverts.notifications;

import static com.landalin.wallpaperslib.mynotifications.WorkTesting.byTag;
import static com.landalin.wallpaperslib.mynotifications.WorkTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;

import com.landalin.adverts.R;
import com.landalin.wallpaperslib.mynotifications.RemindersTest;
import com.landalin.wallpaperslib.mynotifications.WorkTesting;

import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AdvertRemindersTest {
    private Application app;
    private ShadowNotificationManager notifications;
    private SharedPreferences prefs;
    private String[] messages;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        prefs = app.getSharedPreferences(app.getString(R.string.prefs_name), Context.MODE_PRIVATE);
        prefs.edit().putInt("not_message_index", 2).commit();
        messages = app.getResources().getStringArray(R.array.not_messages_array);
    }

    @Test
    public void theDailyWorkerPostsFromItsOwnArrayAndQueuesTheNextDay() {
        WorkManagerImpl work = WorkTesting.start(app);
        WorkManager.initOneTimeWorker(app, NotificationMessagesKt.getNotMessages());
        List<WorkInfo> queued = byTag(work, "not_worker");
        assertEquals(1, queued.size());
        work.startWork(queued.get(0).getId().toString());
        waitFor(() -> notifications.size() == 1);

        Notification shown = notifications.getNotification(0);
        assertEquals(messages[2], shown.extras.getString(Notification.EXTRA_TEXT));
        // The worker posts on channel 1001, while the service below uses the package name as its
        // channel.
        assertEquals("1001", shown.getChannelId());
        // After posting message 2 the stored index is expected to be 0.
        assertEquals(0, prefs.getInt("not_message_index", -1));
        // The next day's run shows up as another ENQUEUED not_worker entry whose ID differs from
        // the one just run.
        waitFor(() -> byTag(work, "not_worker").stream().anyMatch(
                i -> i.getState() == WorkInfo.State.ENQUEUED && !i.getId().equals(queued.get(0).getId())));
    }

    @Test
    public void theServicePostsFromItsOwnArray() {
        // startCommand with flags 0 and start ID 1 runs the service once.
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        waitFor(() -> notifications.size() == 1);
        Notification shown = notifications.getNotification(0);
        assertEquals(messages[2], shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getPackageName(), shown.getChannelId());
    }

    @Test
    public void theAlarmWakesTheDeviceHourly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        MyAlarmManager.initAlarm(activity, RemindersTest.Receiver.class);
        ShadowAlarmManager.ScheduledAlarm alarm = RemindersTest.alarmFor(alarms, RemindersTest.Receiver.class);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // Repeats every 3 600 000 ms, one hour, as an RTC_WAKEUP alarm.
        assertEquals(60 * 60 * 1000, alarm.getIntervalMs());
    }
}
