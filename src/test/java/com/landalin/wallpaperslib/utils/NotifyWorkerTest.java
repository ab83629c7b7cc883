/*
 * A Robolectric test of NotifyWorker that runs it twice through a test WorkManager and inspects
 * the shadowed NotificationManager. The first run posts nothing. The second posts notification 1
 * on channel your_name, with the app's title and rate texts and a content intent aimed at
 * MainActivityNew. Its runOnce helper is shared with MyWorkerTest.
 */
package com.landalin.wallpaperslib.utils;

import static com.landalin.wallpaperslib.mynotifications.WorkTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;

import com.landalin.wallpaperslib.R;
import com.landalin.wallpaperslib.mynotifications.WorkTesting;
import com.landalin.wallpaperslib.ui.MainActivityNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotifyWorkerTest {

    /**
     * Enqueues the request and polls its WorkInfo until the state is SUCCEEDED. An exception from
     * the future is rethrown as an AssertionError that carries the cause. A run that ends FAILED
     * or CANCELLED never meets the condition.
     */
    static void runOnce(WorkManagerImpl work, OneTimeWorkRequest request) {
        work.enqueue(request);
        waitFor(() -> {
            try {
                return work.getWorkInfoById(request.getId()).get().getState() == WorkInfo.State.SUCCEEDED;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void theRateReminderOpensTheMainScreenFromTheSecondRunOn() {
        Application app = RuntimeEnvironment.getApplication();
        WorkManagerImpl work = WorkTesting.start(app);
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        runOnce(work, OneTimeWorkRequest.from(NotifyWorker.class));
        // After the first run nothing has been posted.
        assertEquals(0, notifications.size());

        runOnce(work, OneTimeWorkRequest.from(NotifyWorker.class));
        // Id 1 is the id under which the second run posts.
        Notification shown = notifications.getNotification(1);
        assertEquals(app.getString(R.string.notification_title), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.rate_title), shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("your_name", shown.getChannelId());
        // shadowOf on the PendingIntent recovers the Intent it wraps, so its target class name can
        // be compared.
        assertEquals(MainActivityNew.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
