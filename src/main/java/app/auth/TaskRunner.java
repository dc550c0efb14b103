/*
 * Defines only the base for request tasks: a Runnable carrying the context and request it was
 * built with. Subclasses supply run().
 */
package app.auth;

import android.content.Context;

/**
 * 后台任务
 */
public class TaskRunner {

    /**
     * A request task, run on a worker thread through Runnable.run().
     */
    public abstract static class Task implements Runnable {
        public final Context context;
        public final AuthRequest request;

        public Task(Context context, AuthRequest request) {
            this.context = context;
            this.request = request;
        }
    }
}
