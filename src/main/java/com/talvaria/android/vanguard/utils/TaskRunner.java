/*
 * execute returns at once, so even when it is called on the main thread, onPreExecute waits for
 * the posted step to run. Control moves from the main looper to the shared pool and then back to
 * the main looper.
 */
package com.talvaria.android.vanguard.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs doInBackground on a pool thread; onPreExecute, onProgressUpdate and onPostExecute run on
 * the main looper. A cancelled task gets no further progress or post-execute call.
 */
public abstract class TaskRunner<Params, Progress, Result> {

    /**
     * Shared by all tasks; a cached pool starts a new thread whenever none is idle, so tasks run
     * in parallel.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private volatile boolean cancelled = false;
    /**
     * Null until the posted step submits the work, so a cancel before then only sets the flag, and
     * that step then returns without starting anything.
     */
    private Future<?> future;

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final void execute(final Params... params) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cancelled)
                    return;
                onPreExecute();
                future = executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        final Result result = doInBackground(params);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The result is always posted; the flag is read on the main thread
                                // when it is delivered.
                                if (!cancelled)
                                    onPostExecute(result);
                            }
                        });
                    }
                });
            }
        });
    }

    public final void cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        // Interruption stops doInBackground only if it reacts to the interrupt or checks
        // isCancelled.
        if (future != null)
            future.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled)
                    onProgressUpdate(values);
            }
        });
    }
}
