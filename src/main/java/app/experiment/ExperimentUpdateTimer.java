/*
 * Requests experiment configuration periodically: the singleton posts itself on the shared
 * handler, and each run sends a request and posts itself again after intervalMs, until stop
 * removes it.
 */
package app.experiment;

import android.os.Handler;

import app.handler.HandlerHolder;
import app.log.Logger;

/**
 * 定时请求实验配置并刷新缓存的计时器
 */
public class ExperimentUpdateTimer implements Runnable {

    // 单例 ----------------------------------------------------------------------
    private static ExperimentUpdateTimer instance;

    public static ExperimentUpdateTimer getInstance() {
        if (instance == null) {
            //加入同步集锁
            synchronized (ExperimentUpdateTimer.class) {
                if (instance == null) {
                    instance = new ExperimentUpdateTimer();
                }
            }
        }
        return instance;
    }

    // 用于投递定时任务的handler
    private final Handler handler;
    // 更新请求的间隔时间，转换后是10分钟，一个默认值，后续会修改
    private int intervalMs = 1000 * 60 * 10;

    private ExperimentUpdateTimer() {
        handler = HandlerHolder.get();
    }

    /**
     * 先取消已有任务，再按新的间隔启动
     *
     * @param intervalMs 期望的间隔
     */
    public synchronized void start(int intervalMs) {
        // Removing pending posts first keeps repeated start calls from running two self-reposting
        // chains.
        stop();
        this.intervalMs = intervalMs;
        handler.postDelayed(this, intervalMs);
    }

    /**
     * 取消任务
     */
    public synchronized void stop() {
        handler.removeCallbacks(this);
    }

    /**
     * 更新间隔
     *
     * @param intervalMs 时间间隔
     */
    public void setInterval(int intervalMs) {
        // Clamps the interval to between 10 s and 30 min, so 5000 becomes 10000. The value takes
        // effect at the next repost or restart, while start uses its argument unclamped.
        if (intervalMs > 1800000) {//30分钟
            this.intervalMs = 1800000;
        } else if (intervalMs < 10000) {//10秒
            this.intervalMs = 10000;
        } else {
            this.intervalMs = intervalMs;
        }
    }

    /**
     * 重新启动
     */
    public void restart() {
        start(intervalMs);
    }

    @Override
    public void run() {
        synchronized (this) {
            Logger.info("QTABAlarmManager", "QTABAlarmManager requestExperimentsAndUpdateCache");
            new ExperimentRequester().request();

            // Reposting inside run keeps the cycle going, and intervalMs is read anew each time.
            handler.postDelayed(this, intervalMs);
        }
    }
}
