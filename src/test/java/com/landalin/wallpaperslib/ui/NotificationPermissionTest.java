/*
 * Robolectric tests of the notification permission flow in MainActivityNew. On start a dialog asks
 * for the permission, and OK requests POST_NOTIFICATIONS with code 1. The result handler stores
 * the answer under notifications_key and, on a grant, queues new work tagged not_worker. setUp
 * starts a WorkManager through WorkTesting before any activity is built, so the tests can query
 * the work that the activity enqueues by its tag. The tests call onRequestPermissionsResult
 * directly with the answer they want.
 */
package com.landalin.wallpaperslib.ui;

import static com.landalin.wallpaperslib.mynotifications.WorkTesting.byTag;
import static com.landalin.wallpaperslib.mynotifications.WorkTesting.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;

import com.landalin.wallpaperslib.R;
import com.landalin.wallpaperslib.mynotifications.WorkTesting;

import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NotificationPermissionTest {
    /**
     * The one permission the request must contain; it is compared array to array.
     */
    private static final String[] NOTIFICATIONS = {Manifest.permission.POST_NOTIFICATIONS};

    private Application app;
    /**
     * The WorkManager that the tests query for work tagged not_worker.
     */
    private WorkManagerImpl work;
    /**
     * The preferences file where the activity records the answer.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Started in setUp, ahead of every activity the tests build.
        work = WorkTesting.start(app);
        prefs = app.getSharedPreferences("com.landalin.christmaswallpapers", Context.MODE_PRIVATE);
    }

    /** Starts the app, taps OK on the notification dialog and checks what it asked Android for. */
    private MainActivityNew startAndAccept() {
        MainActivityNew activity = Robolectric.buildActivity(MainActivityNew.class).setup().get();
        notificationDialog().findViewById(R.id.okButton).performClick();
        // Request code 1 here is the same code the tests later pass to onRequestPermissionsResult.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(NOTIFICATIONS, request.requestedPermissions);
        return activity;
    }

    /**
     * Polls until at least one not_worker item exists, then reads the list again. Work with this
     * tag is already queued before any answer, so it serves as the baseline.
     */
    private List<WorkInfo> reminders() {
        waitFor(() -> byTag(work, "not_worker").size() > 0);
        return byTag(work, "not_worker");
    }

    @Test
    public void aGrantIsSavedAndQueuesTheReminderChainAndTheDialogIsNotShownAgain() {
        MainActivityNew activity = startAndAccept();
        WorkInfo before = reminders().get(0);
        // Because getBoolean's default here is false, a missing key fails the check.
        activity.onRequestPermissionsResult(1, NOTIFICATIONS, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(prefs.getBoolean("notifications_key", false));
        // A grant must add an ENQUEUED item whose id differs from the baseline item.
        waitFor(() -> byTag(work, "not_worker").stream().anyMatch(
                i -> i.getState() == WorkInfo.State.ENQUEUED && !i.getId().equals(before.getId())));

        // Clears the recorded dialogs so the check below sees only those from the second start.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivityNew.class).setup();
        // With the grant saved, a fresh start shows no permission dialog.
        assertNull(notificationDialog());
    }

    /** The shown dialog that asks for the notification permission, if any. */
    private Dialog notificationDialog() {
        // Matches on the title in dayTitleView, because other dialogs may also be shown on start;
        // a dialog without that view is skipped by the null check.
        return ShadowDialog.getShownDialogs().stream().filter(d -> {
            TextView title = d.findViewById(R.id.dayTitleView);
            return d.isShowing() && title != null && title.getText().toString().equals(app.getString(R.string.perm_dialog_title));
        }).findFirst().orElse(null);
    }

    @Test
    public void aRefusalIsSavedAndQueuesNothingMore() {
        MainActivityNew activity = startAndAccept();
        List<WorkInfo> before = reminders();
        activity.onRequestPermissionsResult(1, NOTIFICATIONS, new int[]{PackageManager.PERMISSION_DENIED});
        // Because getBoolean's default here is true, a pass proves that false was written.
        assertFalse(prefs.getBoolean("notifications_key", true));
        // A refusal leaves the number of not_worker items unchanged from the baseline.
        assertEquals(before.size(), byTag(work, "not_worker").size());
    }
}
