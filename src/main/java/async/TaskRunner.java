package async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs BackgroundTasks on the executor it was made with and hands each result to the main
 * thread. prepare() must come before execute().
 */
public class TaskRunner {
    private final Executor executor;
    private Handler mainHandler;

    TaskRunner(Executor executor) {
        this.executor = executor;
    }

    public void prepare() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public <T> void execute(final BackgroundTask<T> task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final T result = task.doInBackground();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        task.onPostExecute(result);
                    }
                });
            }
        });
    }
}
