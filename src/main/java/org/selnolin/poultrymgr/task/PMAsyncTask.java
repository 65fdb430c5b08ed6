package org.selnolin.poultrymgr.task;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Replacement for the deprecated AsyncTask. onPreExecute runs on the thread that calls execute,
 * doInBackground runs on one shared background thread, and onPostExecute or onBackgroundError
 * runs on the main thread afterwards.
 *
 * All tasks share a single worker thread, so they run one after another in the order they were
 * started, as AsyncTask did by default. A task can be executed only once.
 *
 * @param <Params>   type of the single argument handed to doInBackground
 * @param <Progress> kept for parity with AsyncTask; no progress is published
 * @param <Result>   type of the background result handed to onPostExecute
 */
public abstract class PMAsyncTask<Params, Progress, Result> {

    private static final String TAG = "PMAsyncTask";

    /** The one background executor shared by every task. */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /** Delivers results and errors on the main thread. */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private final AtomicBoolean executed = new AtomicBoolean(false);
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * Runs on the calling thread, before the background work is queued.
     */
    protected void onPreExecute() {
    }

    /**
     * The work itself, run on the background thread. Any exception thrown here is passed to
     * onBackgroundError instead of onPostExecute.
     *
     * @param params the argument given to execute, or null when execute() was called without one
     * @return the result handed to onPostExecute
     */
    protected abstract Result doInBackground(Params params);

    /**
     * Runs on the main thread with the value doInBackground returned. Not called once the task is
     * cancelled.
     */
    protected void onPostExecute(Result result) {
    }

    /**
     * Runs on the main thread when doInBackground threw an exception. Not called once the task is
     * cancelled.
     */
    protected void onBackgroundError(Exception e) {
        Log.e(TAG, "Unhandled error in " + getClass().getName(), e);
    }

    /**
     * Starts the task with a null argument.
     */
    public final void execute() {
        execute(null);
    }

    /**
     * Calls onPreExecute on this thread, then queues doInBackground with the given argument.
     *
     * @throws IllegalStateException when the task has already been executed
     */
    public final void execute(final Params params) {
        if (!executed.compareAndSet(false, true)) {
            throw new IllegalStateException("Cannot execute task: a task can be executed only once.");
        }

        onPreExecute();

        // A task cancelled from onPreExecute never queues its work.
        if (cancelled.get()) {
            return;
        }

        EXECUTOR.execute(() -> runInBackground(params));
    }

    /**
     * Cancels the task. Work that has not started yet is skipped. Work already running is not
     * interrupted, but its result or error is dropped: neither onPostExecute nor onBackgroundError
     * is called afterwards.
     */
    public final void cancel() {
        cancelled.set(true);
    }

    private void runInBackground(final Params params) {
        if (cancelled.get()) {
            return;
        }

        final Result result;
        try {
            result = doInBackground(params);
        } catch (final Exception e) {
            Log.e(TAG, "Background work failed in " + getClass().getName(), e);
            MAIN_HANDLER.post(() -> {
                if (!cancelled.get()) {
                    onBackgroundError(e);
                }
            });
            return;
        }

        MAIN_HANDLER.post(() -> {
            if (!cancelled.get()) {
                onPostExecute(result);
            }
        });
    }
}
