/*
 * Builds a WorkManager for each Robolectric test and adds two blocking helpers. Call start first
 * in a test, because it installs the new instance as the delegate that WorkManager's static
 * accessors return. waitFor polls a condition and keeps the main looper running so callbacks
 * posted from the background threads get delivered. byTag reads the state of tagged work
 * synchronously from that same instance.
 */
package com.landalin.wallpaperslib.mynotifications;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/**
 * A fresh WorkManager for each test, on background executors (work-testing isn't served for the
 * work-runtime version that builds here), and a wait that keeps the main looper turning.
 */
public final class WorkTesting {
    private WorkTesting() {
    }

    public static WorkManagerImpl start(Context context) {
        // Workers and WorkManager's internal tasks each get their own single-thread executor, so
        // neither runs on the main looper, which the tests drive by hand.
        Configuration configuration = new Configuration.Builder()
                .setExecutor(Executors.newSingleThreadExecutor())
                .setTaskExecutor(Executors.newSingleThreadExecutor())
                .build();
        WorkManagerImpl workManager = new WorkManagerImpl(context, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()));
        // This replaces any instance an earlier test installed, so code under test that asks
        // WorkManager for its instance reaches this one.
        WorkManagerImpl.setDelegate(workManager);
        return workManager;
    }

    public static void waitFor(BooleanSupplier condition) {
        // The deadline is ten seconds of wall-clock time. It is only checked after the condition
        // has been false, so a condition that is already true returns at once.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Running the main looper delivers whatever the executors posted to the main thread,
            // and the 20 ms sleep gives those threads real time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static List<WorkInfo> byTag(WorkManagerImpl workManager, String tag) {
        try {
            // get blocks until the future completes; a failure or an interruption becomes an
            // AssertionError, so callers need no throws clause.
            return workManager.getWorkInfosByTag(tag).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
