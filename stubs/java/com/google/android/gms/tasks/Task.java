// Stand-in for Google Play services' Task (not served by any registry here): a result or an error
// that its listeners get on the main thread once it is known; a listener added after that gets it
// at once. Whoever runs the work completes it with setResult or setException.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private boolean done;
    private T result;
    private Exception error;
    private final List<OnSuccessListener<? super T>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();

    public synchronized Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (!done) successListeners.add(listener);
        else if (error == null) post(() -> listener.onSuccess(result));
        return this;
    }

    public synchronized Task<T> addOnFailureListener(OnFailureListener listener) {
        if (!done) failureListeners.add(listener);
        else if (error != null) post(() -> listener.onFailure(error));
        return this;
    }

    /**
     * A second setResult or setException replaces the outcome and runs listeners again; Play
     * services' TaskCompletionSource throws.
     */
    public synchronized void setResult(T value) {
        done = true;
        result = value;
        for (OnSuccessListener<? super T> l : successListeners) post(() -> l.onSuccess(value));
    }

    public synchronized void setException(Exception e) {
        done = true;
        error = e;
        for (OnFailureListener l : failureListeners) post(() -> l.onFailure(e));
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
