package com.velvovik.sdk.base;

import android.os.Handler;

/**
 * A job posted to CASHandler that can be cancelled; an active job posted with a delay runs again
 * after the same delay.
 */
public interface CASJob extends Runnable {
    boolean isJobActive();

    Handler getJobHandler();

    void setJobHandler(Handler handler);

    void cancelJob();
}
