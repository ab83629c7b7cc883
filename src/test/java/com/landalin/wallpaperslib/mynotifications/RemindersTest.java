/*
 * Tests the reminder paths with WorkManager started through WorkTesting. A one-time chain and a
 * periodic start each queue one item tagged "not_worker". Running that item posts the saved
 * message and queues a successor, and stopAllWorkers finishes the chain. NotificationService posts
 * from its own array, and MyAlarmManager sets an hourly RTC alarm.
 */
package com.landalin.wallpaperslib.mynotifications;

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
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.activity.ComponentActivity;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;

import com.landalin.wallpaperslib.R;

import java.util.Calendar;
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
public class RemindersTest {
    /** What an alarm would broadcast to. */
    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private Application app;
    private WorkManagerImpl work;
    private ShadowNotificationManager notifications;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Kept so tests can query items by tag and start a queued item by id with startWork.
        work = WorkTesting.start(app);
        // Granted up front so the code under test may post notifications, which the shadow
        // NotificationManager then records.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        prefs = app.getSharedPreferences(app.getString(R.string.prefs_name), Context.MODE_PRIVATE);
    }

    /**
     * Starts the item and waits until exactly one notification exists, then returns it. The count
     * of 1 assumes nothing was posted earlier in the same test.
     */
    private Notification runAndAwaitNotification(WorkInfo info) {
        work.startWork(info.getId().toString());
        waitFor(() -> notifications.size() == 1);
        return notifications.getNotification(0);
    }

    /**
     * Waits until a "not_worker" item other than the given one is ENQUEUED, meaning the worker
     * queued its successor, and returns the first such other item.
     */
    private WorkInfo awaitNextQueued(WorkInfo after) {
        waitFor(() -> byTag(work, "not_worker").stream().anyMatch(
                i -> i.getState() == WorkInfo.State.ENQUEUED && !i.getId().equals(after.getId())));
        return byTag(work, "not_worker").stream().filter(i -> !i.getId().equals(after.getId())).findFirst().get();
    }

    @Test
    public void theChainPostsTheSavedMessageMovesTheIndexOnAndQueuesTheNextRun() {
        // Index 2 is saved before the chain starts, so the posted text must be messages[2].
        prefs.edit().putInt("not_message_index", 2).commit();
        WorkManager.initOneTimeWorker(app);
        List<WorkInfo> queued = byTag(work, "not_worker");
        assertEquals(1, queued.size());
        assertEquals(WorkInfo.State.ENQUEUED, queued.get(0).getState());

        Notification shown = runAndAwaitNotification(queued.get(0));
        String[] messages = app.getResources().getStringArray(R.array.messages);
        assertEquals(messages[2], shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getString(R.string.app_name), shown.extras.getString(Notification.EXTRA_TITLE));
        // The worker posts on channel "1001", while NotificationService, below, posts on a channel
        // named after the package.
        assertEquals("1001", shown.getChannelId());
        // Tapping the notification is expected to open the app's launcher activity.
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent());
        // The worker moves the saved index from 2 to 0, while the service test moves it from 1 to
        // 2, so the two paths leave different values behind.
        assertEquals(0, prefs.getInt("not_message_index", -1));
        awaitNextQueued(queued.get(0));
    }

    @Test
    public void thePeriodicWorkerPostsAMessageAndStopAllWorkersCancelsTheChain() {
        ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        // Takes an activity. With no index saved in this test, the first message (index 0) is
        // expected.
        WorkManager.initPeriodicWorker(activity);
        List<WorkInfo> queued = byTag(work, "not_worker");
        assertEquals(1, queued.size());

        Notification shown = runAndAwaitNotification(queued.get(0));
        assertEquals(app.getResources().getStringArray(R.array.messages)[0],
                shown.extras.getString(Notification.EXTRA_TEXT));
        awaitNextQueued(queued.get(0));

        // stopAllWorkers must end every tagged item, including the successor just queued; waitFor
        // polls until all of them are in a finished state.
        WorkManager.stopAllWorkers(app);
        waitFor(() -> byTag(work, "not_worker").stream().allMatch(i -> i.getState().isFinished()));
    }

    @Test
    public void theServicePostsTheNextMessageOfItsOwnArray() {
        prefs.edit().putInt("not_message_index", 1).commit();
        // create and startCommand run the service inside the test. It posts from
        // not_messages_array at the saved index 1.
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        waitFor(() -> notifications.size() == 1);
        Notification shown = notifications.getNotification(0);
        assertEquals(app.getResources().getStringArray(R.array.not_messages_array)[1],
                shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getPackageName(), shown.getChannelId());
        assertEquals(2, prefs.getInt("not_message_index", -1));
    }

    /** The app's broadcast alarm to the given receiver (WorkManager keeps one of its own). */
    public static ShadowAlarmManager.ScheduledAlarm alarmFor(ShadowAlarmManager alarms, Class<?> receiver) {
        // Keeps only broadcast alarms whose intent targets the given receiver class, because
        // WorkManager sets an alarm of its own; returns null when none matches.
        return alarms.getScheduledAlarms().stream().filter(a -> shadowOf(a.operation).isBroadcastIntent()
                && receiver.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
                .findFirst().orElse(null);
    }

    @Test
    public void theAlarmRepeatsHourlyFromSixOClock() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        MyAlarmManager.initAlarm(activity, Receiver.class);
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(alarms, Receiver.class);
        // A plain RTC alarm, not a wakeup one, repeating every 3,600,000 ms.
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(60 * 60 * 1000, alarm.getIntervalMs());
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(alarm.getTriggerAtMs());
        // Calendar.HOUR is the 12-hour field, so 6 matches a first trigger at 06:00 or 18:00, with
        // minute 0.
        assertEquals(6, start.get(Calendar.HOUR));
        assertEquals(0, start.get(Calendar.MINUTE));
    }
}
