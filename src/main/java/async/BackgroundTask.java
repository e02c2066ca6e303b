package async;

/**
 * Work for a TaskRunner: doInBackground runs on a worker thread, then onPostExecute gets its result
 * on the main thread.
 */
public abstract class BackgroundTask<T> {
    protected abstract T doInBackground();

    protected void onPostExecute(T result) {
    }
}
