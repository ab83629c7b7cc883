/*
 * Schedules NotificationWorker through androidx WorkManager; this class shares that name, so the
 * library class is written fully qualified. There are two modes. One is a one-time request delayed
 * by WORK_PERIOD_MINUTES, which the worker re-enqueues after each run; the other is a unique
 * periodic request. Both pass the messages array as input data, require a network connection and
 * carry the not_worker tag. initOneTimeWorker and stopAllWorkers cancel all of the app's work, not
 * only work with this tag.
 */
package com.landalin.wallpaperslib.mynotifications;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;

import com.landalin.wallpaperslib.R;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class WorkManager {

    // frequency of notifications (minimum 15 minutes)
    private final static int WORK_PERIOD_MINUTES = 360;
    private final static String WORKER_TAG = "not_worker";

    public static void initOneTimeWorker(Context context){
        Resources res = context.getResources();
        String[] messages = res.getStringArray(R.array.messages);

        // Data has a size limit (Data.MAX_DATA_BYTES, 10 KB), so a very large messages array makes
        // build() throw.
        Data data = new Data.Builder()
                .putString("class_name", context.getClass().getName())
                .putStringArray("messages", messages)
                .build();

        //ограничения выполнения работы
        Constraints c = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(NotificationWorker.class)
                .setInitialDelay(WORK_PERIOD_MINUTES, TimeUnit.MINUTES)
                .setConstraints(c)
                .setInputData(data)
                .addTag(WORKER_TAG)
                .build();

        androidx.work.WorkManager workManager = androidx.work.WorkManager.getInstance(context);
        // Cancels every request of the app, including a periodic one from initPeriodicWorker, so
        // after this call only the new one-time request remains queued.
        workManager.cancelAllWork();
        workManager.enqueue(work);
        Log.d("doWork", "doWork: start");
    }


    public static void initPeriodicWorker(Context context){

        Data data = new Data.Builder()
                .putStringArray("messages", context.getResources().getStringArray(R.array.messages))
                .build();

        Constraints c = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // A flex of 359 minutes in a 360-minute period lets each run happen anywhere from minute 1
        // to minute 360 of its window.
        PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(NotificationWorker.class,
                WORK_PERIOD_MINUTES, TimeUnit.MINUTES,
                WORK_PERIOD_MINUTES - 1, TimeUnit.MINUTES)
                .setConstraints(c)
                .setInitialDelay(WORK_PERIOD_MINUTES, TimeUnit.MINUTES)
                .setInputData(data)
                .addTag(WORKER_TAG)
                .build();

        androidx.work.WorkManager workManagerInstance = androidx.work.WorkManager.getInstance(context);

        // Logs each WorkInfo with this tag as "index. id tags state", numbered from 0.
        Observer<List<WorkInfo>> observer = workInfos -> {
            // Create a string out of the overall state of the work chain
            // (i.e., SUCCEEDED, FAILED, ENQUEUED).
            StringBuilder statusBuilder = new StringBuilder();
            if (workInfos != null) {
                int i = 0;
                for (WorkInfo workInfo : workInfos) {
                    statusBuilder.append(" \n");
                    statusBuilder.append(i);
                    statusBuilder.append(". ");
                    statusBuilder.append(workInfo.getId());
                    statusBuilder.append(" ");
                    statusBuilder.append(workInfo.getTags());
                    statusBuilder.append(" ");
                    statusBuilder.append(workInfo.getState());
                    statusBuilder.append(" ");
                    i += 1;
                }
            }
            Log.e("WRK status", statusBuilder.toString());
        };

        // This places the work status into a livedata object to observe work status
        workManagerInstance
                .getWorkInfosByTagLiveData(WORKER_TAG)
                .observe((LifecycleOwner)context, observer);

        // With KEEP, if unfinished unique work named not_worker already exists, this request is
        // dropped, so calling again does not reset the schedule.
        workManagerInstance.enqueueUniquePeriodicWork(WORKER_TAG,
                ExistingPeriodicWorkPolicy.KEEP, work);

    }

    /**
     * Cancels all of the app's work, including any requests not created by this class.
     */
    public static void stopAllWorkers(Context context){
        androidx.work.WorkManager workManager = androidx.work.WorkManager.getInstance(context);
        workManager.cancelAllWork();
    }
}
