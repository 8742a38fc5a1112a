package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' Task (not served by a public registry): a result or a
 * failure that arrives once; listeners run on the main thread, at once when already complete.
 */
public class Task<T> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean complete;
    private T result;
    private Exception exception;

    public static <T> Task<T> forResult(T result) {
        Task<T> task = new Task<>();
        task.setResult(result);
        return task;
    }

    public synchronized void setResult(T value) {
        result = value;
        finish();
    }

    public synchronized void setException(Exception e) {
        exception = e;
        finish();
    }

    private void finish() {
        complete = true;
        for (Runnable r : waiting) main.post(r);
        waiting.clear();
    }

    private synchronized Task<T> when(Runnable r) {
        if (complete) main.post(r);
        else waiting.add(r);
        return this;
    }

    public boolean isComplete() {
        return complete;
    }

    public boolean isSuccessful() {
        return complete && exception == null;
    }

    /**
     * Play services throws RuntimeExecutionException on failure and IllegalStateException while
     * incomplete; this stub throws IllegalStateException on failure, null while incomplete.
     */
    public T getResult() {
        if (exception != null) throw new IllegalStateException(exception);
        return result;
    }

    public Exception getException() {
        return exception;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        return when(() -> listener.onComplete(this));
    }

    /**
     * Skipped only once the activity is destroyed; Play services drops it at onStop.
     */
    public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
        return when(() -> {
            if (exception == null && !activity.isDestroyed()) listener.onSuccess(result);
        });
    }

    public Task<T> addOnFailureListener(Activity activity, OnFailureListener listener) {
        return when(() -> {
            if (exception != null && !activity.isDestroyed()) listener.onFailure(exception);
        });
    }
}
