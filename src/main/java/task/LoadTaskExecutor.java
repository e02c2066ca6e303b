/*
 * Runs load tasks in submission order on one shared background thread and hands each result to the
 * main looper. getExecutor lazily builds a single process-wide instance. execute queues a runnable
 * that applies the current priority, runs doInBackground and posts onPostExecute through the main
 * handler. Cancellation is checked twice: before the background work and again on the main thread
 * just before delivery, so a task cancelled while it runs still computes its result, but the
 * result is dropped.
 */
package task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs LoadTasks one after another on a single worker thread and hands each result to the main
 * thread.
 */
public class LoadTaskExecutor {
    private static LoadTaskExecutor instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * volatile because any caller thread may write it while the worker reads it at the start of
     * each task.
     */
    private volatile int priority = Thread.NORM_PRIORITY;

    public static synchronized LoadTaskExecutor getExecutor() {
        if (instance == null) {
            instance = new LoadTaskExecutor();
        }
        return instance;
    }

    /** Thread priority for the worker, from Thread.MIN_PRIORITY (1) to Thread.MAX_PRIORITY. */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    public <T> void execute(final LoadTask<T> task) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // Set again for every task because the one worker thread is reused, so a
                // setPriority call takes effect when the next task starts; Thread.setPriority
                // throws IllegalArgumentException for values outside 1 to 10.
                Thread.currentThread().setPriority(priority);
                if (task.isCancelled()) {
                    return;
                }
                final T result = task.doInBackground();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Second check, for a cancel that arrives after doInBackground returned
                        // but before this posted runnable runs.
                        if (!task.isCancelled()) {
                            task.onPostExecute(result);
                        }
                    }
                });
            }
        });
    }
}
