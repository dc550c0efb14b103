package app.experiment;

/**
 * One request attempt. retry is the number of retries left; scheduledAt is elapsedRealtime when
 * the attempt is due to run, used to space the next attempt.
 */
public class DelayedRetryTask implements Runnable {
    /**
     * 实验加载器
     * 重试次数
     * 定时一次性事件
     */
    final ExperimentLoader loader;
    final int retry;
    final long scheduledAt;


    public DelayedRetryTask(ExperimentLoader loader, int retry, long scheduledAt) {
        this.loader = loader;
        this.retry = retry;
        this.scheduledAt = scheduledAt;
    }


    @Override
    public void run() {
        new ExperimentRequester().requestWithCallback(null, null, new DelayedResponseCallback(this));
    }
}
