/*
 * Creates one background HandlerThread on first use and keeps it for the life of the process.
 * Every caller posts to the same looper, so tasks run one at a time in the order they were posted.
 */
package app.handler;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A/B 测试 SDK 的后台线程，请求与定时任务都投递到这里
 */
public class HandlerHolder {
    private static Handler handler;

    /**
     * @return 后台线程的 Handler，首次调用时创建
     */
    public static synchronized Handler get() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("qt.abtest");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }
}
