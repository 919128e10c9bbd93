package com.dalverex.nebesht.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs doInBackground on one background thread shared by all tasks, one task after another, and
 * the other callbacks on the main thread, as android.os.AsyncTask does. A cancelled task gets
 * onCancelled(result) instead of onPostExecute(result).
 */
public abstract class BackgroundTask<Params, Progress, Result> {

    /**
     * A single shared thread runs every task's doInBackground in turn. The thread is a daemon so
     * it never keeps the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "BackgroundTask");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Bound to the main looper, so results and progress land on the main thread whichever thread
     * posts them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final AtomicBoolean invoked = new AtomicBoolean();
    private final FutureTask<Result> future;
    private Params[] params;
    private boolean executed;
    private boolean finished;

    public BackgroundTask() {
        future = new FutureTask<Result>(() -> {
            // Set before doInBackground runs, so done() can tell whether this callable will post
            // the result itself.
            invoked.set(true);
            Result result = null;
            try {
                result = doInBackground(params);
            } catch (RuntimeException | Error e) {
                // A throwing task is marked cancelled, so finish calls onCancelled(null), not
                // onPostExecute. The error is rethrown so done() sees it.
                cancelled.set(true);
                throw e;
            } finally {
                // Posts even when doInBackground throws, in which case the result is null.
                postResult(result);
            }
            return result;
        }) {
            @Override
            protected void done() {
                try {
                    get();
                } catch (ExecutionException e) {
                    // As AsyncTask does, an exception in doInBackground is not swallowed.
                    throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
                } catch (CancellationException | InterruptedException e) {
                    // Cancelled before doInBackground started: nothing else will post a result.
                    if (!invoked.get()) postResult(null);
                }
            }
        };
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onCancelled(Result result) {
        onCancelled();
    }

    protected void onCancelled() {
    }

    /**
     * Must be called on the main thread, once per task.
     */
    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(Params... params) {
        // executed is a plain field, so execute must run on the main thread.
        if (executed)
            throw new IllegalStateException("Cannot execute task: the task has already been executed.");
        executed = true;
        this.params = params;
        onPreExecute();
        EXECUTOR.execute(future);
        return this;
    }

    /**
     * Returns false when the task has already finished or been cancelled.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // The flag is set even when future.cancel returns false. A result posted but not yet
        // delivered then still goes to onCancelled.
        cancelled.set(true);
        return future.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    /**
     * May be called from doInBackground; onProgressUpdate then runs on the main thread unless the
     * task has been cancelled.
     */
    @SafeVarargs
    public final void publishProgress(Progress... values) {
        // Cancellation is checked only at posting time; an update posted just before a cancel is
        // still delivered.
        if (!isCancelled())
            handler.post(() -> onProgressUpdate(values));
    }

    private void postResult(Result result) {
        handler.post(() -> finish(result));
    }

    private void finish(Result result) {
        // Only the first result to arrive is delivered; any later post is ignored.
        if (finished) return;
        finished = true;
        if (isCancelled())
            onCancelled(result);
        else
            onPostExecute(result);
    }
}
