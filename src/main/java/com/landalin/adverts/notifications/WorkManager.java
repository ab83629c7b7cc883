/*
 * Schedules NotificationWorker through androidx WorkManager, either as a self-renewing one-time
 * request or as a unique periodic request. Both are tagged "not_worker", delayed by one day and
 * require a network connection. NotificationWorker itself calls initOneTimeWorker after each run,
 * so the one-time path forms a chain. stopAllWorkers cancels every job of the app, which ends
 * either schedule.
 */
package com.landalin.adverts.notifications;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * This class has the same simple name as androidx.work.WorkManager, so the library class is
 * written fully qualified throughout.
 */
public class WorkManager {

    final private static String WORKER_TAG = "not_worker";

    /**
     * 60 * 24 = 1440 minutes, one day. It is used both as the initial delay and as the period.
     */
    final private static int WORK_PERIOD_MINUTES = 60 * 24;

    public WorkManager() {
    }

    public static void initOneTimeWorker(Context context, String[]messages) {
        Data inputData = new Data.Builder()
                .putString("class_name", context.getClass().getName())
                .build();

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest requestNotificationWork =
                new OneTimeWorkRequest.Builder(NotificationWorker.class)
                        .setInitialDelay(WORK_PERIOD_MINUTES, TimeUnit.MINUTES)
                        .setConstraints(constraints)
                        .setInputData(inputData)
                        .addTag(WORKER_TAG)
                        .build();


        androidx.work.WorkManager mWorkManager =
                androidx.work.WorkManager.getInstance(context);

        // Cancels every enqueued job of the app before adding the new request, not only tagged
        // ones. That includes any periodic request from initPeriodicWorker.
        mWorkManager.cancelAllWork();

        mWorkManager.enqueue(requestNotificationWork);

        Log.d("doWork", "doWork: start");
    }

    public static void initPeriodicWorker(Context context) {

        String message="Викторина ждет тебя, ты близок к победе!";

        Data inputData = new Data.Builder()
                .putString("messsage", message)
                .build();

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();


        // Period of 1440 minutes with a flex of 1439, so each run may fall anywhere in the last
        // 1439 minutes of its day-long period. The first period only starts after a further day of
        // initial delay.
        PeriodicWorkRequest requestNotificationWork =
                new PeriodicWorkRequest.Builder(NotificationWorker.class,
                        WORK_PERIOD_MINUTES, TimeUnit.MINUTES,
                        WORK_PERIOD_MINUTES - 1, TimeUnit.MINUTES)
                        //Constraints
                        .setConstraints(constraints)
                        .setInitialDelay(WORK_PERIOD_MINUTES, TimeUnit.MINUTES)
                        .setInputData(inputData)
                        .addTag(WORKER_TAG)
                        .build();


        androidx.work.WorkManager mWorkManager =
                androidx.work.WorkManager.getInstance(context);


        // Logs the state of tagged work; context must be a LifecycleOwner
        final LiveData<List<WorkInfo>> listLiveData =
                mWorkManager.getWorkInfosByTagLiveData(WORKER_TAG);
        // Rebuilds the log text from scratch on every change, numbering entries from 0 in list
        // order. A null list logs an empty string.
        final Observer<List<WorkInfo>> workInfoListObserver =
                workInfos -> {
                    StringBuilder s = new StringBuilder();
                    int index=0;
                    if (workInfos != null) {

                        for (WorkInfo workInfo : workInfos) {
                            s.append(" \n").append(index).append(". ").append(workInfo.getId()).append(" ")
                                    .append(workInfo.getTags()).append(" ").append(workInfo.getState()).append(" ");
                            index++;
                        }
                    }
                    Log.e("WRK status", s.toString());

                };
        listLiveData.observe(((LifecycleOwner) context), workInfoListObserver);
        // KEEP leaves an already enqueued periodic request with this name untouched, so repeated
        // calls do not reset its timer.
        mWorkManager.enqueueUniquePeriodicWork(
                WORKER_TAG, ExistingPeriodicWorkPolicy.KEEP, requestNotificationWork);
    }

    public static void stopAllWorkers(Context context) {
        androidx.work.WorkManager mWorkManager =
                androidx.work.WorkManager.getInstance(context);
        mWorkManager.cancelAllWork();
    }
}
