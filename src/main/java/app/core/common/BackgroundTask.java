/*
 * Runs one unit of work off the main thread and reports back on the main thread. execute moves the
 * status from PENDING to RUNNING, calls onPreExecute on the thread that calls it, and then submits
 * doInBackground to a shared pool. When doInBackground returns or throws, finish is posted to the
 * main looper; it sets FINISHED and calls either onCancelled or onPostExecute, depending on the
 * cancelled flag. cancel sets that flag and cancels the pool's Future, so unless the thread is
 * interrupted, doInBackground keeps running until it checks isCancelled.
 */
package app.core.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs doInBackground on a worker thread; onPreExecute, onProgressUpdate and onPostExecute run on
 * the main thread. A task runs once.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    public enum TaskStatus {PENDING, RUNNING, FINISHED}

    /**
     * One pool is shared by every task; it is cached, so each running task gets a thread and idle
     * threads are reused.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Both fields are volatile because they are written and read from the caller, worker and main
     * threads.
     */
    private volatile TaskStatus status = TaskStatus.PENDING;
    private volatile boolean cancelled;
    private Future<?> future;

    public TaskStatus getStatus() {
        return status;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Returns true when execute has not submitted yet (future is null); the flag alone then makes
     * execute finish without running doInBackground.
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        return future == null || future.cancel(mayInterruptIfRunning);
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        if (status != TaskStatus.PENDING) {
            throw new IllegalStateException("Task already " + status);
        }
        status = TaskStatus.RUNNING;
        onPreExecute();
        // A cancel made before execute or from onPreExecute ends the task here without touching
        // the pool.
        if (cancelled) {
            status = TaskStatus.FINISHED;
            onCancelled();
            return this;
        }
        future = EXECUTOR.submit(() -> {
            Result result = null;
            try {
                result = doInBackground(params);
            } finally {
                // Copied into an effectively final local so the posted lambda can capture it.
                final Result done = result;
                MAIN.post(() -> finish(done));
            }
        });
        return this;
    }

    private void finish(Result result) {
        status = TaskStatus.FINISHED;
        if (cancelled) {
            onCancelled();
        } else {
            onPostExecute(result);
        }
    }

    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        // Values are dropped once the task is cancelled; values posted earlier still reach
        // onProgressUpdate.
        if (!cancelled) {
            MAIN.post(() -> onProgressUpdate(values));
        }
    }

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    @SuppressWarnings("unchecked")
    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }

    public void onCancelled() {
    }
}
