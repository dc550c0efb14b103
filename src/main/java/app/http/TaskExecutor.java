/*
 * Runs request tasks on one process-wide pool of two threads, created on first use.
 */
package app.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class TaskExecutor {

    /**
     * Volatile so the double-checked lazy creation below publishes a fully built pool to other
     * threads.
     */
    private static volatile ExecutorService executor;

    static void execute(Runnable task) {
        getExecutor().execute(task);
    }

    private static ExecutorService getExecutor() {
        if (executor == null) {
            synchronized (TaskExecutor.class) {
                if (executor == null) {
                    // Two fixed threads with an unbounded queue: extra tasks wait in order rather
                    // than being rejected, and the threads do not time out.
                    executor = new ThreadPoolExecutor(2, 2, 0L,
                            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                            new NamedThreadFactory("qt.newwork")
                    );
                }
            }
        }

        return executor;
    }
    
    static class NamedThreadFactory implements ThreadFactory {
        private final String threadName;
        NamedThreadFactory(String threadName) {
            this.threadName = threadName;
        }
        @Override
        public Thread newThread(Runnable r) {
            // Every pool thread gets the same name.
            return new Thread(r, threadName);
        }
    }
}
