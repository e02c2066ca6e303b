package async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Makes TaskRunners; they share one pool of worker threads, which grows while tasks wait on each
 * other and shrinks when idle.
 */
public final class TaskRunners {
    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    private TaskRunners() {
    }

    public static TaskRunner create() {
        return new TaskRunner(POOL);
    }
}
