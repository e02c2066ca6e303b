package task;

/**
 * Work for LoadTaskExecutor: doInBackground runs on a worker thread, onPostExecute on the main
 * thread with its result. A cancelled task does not reach onPostExecute.
 */
public abstract class LoadTask<T> {
    private volatile boolean cancelled;

    protected abstract T doInBackground();

    protected abstract void onPostExecute(T result);

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
