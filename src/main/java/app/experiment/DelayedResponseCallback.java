/*
 * Handles the outcome of one delayed request: success casts the payload to a Map and passes it to
 * handleMap, and failure reschedules through ExperimentLoader with one fewer retry, spaced from
 * this attempt's scheduledAt.
 */
package app.experiment;

import java.util.Map;

public class DelayedResponseCallback implements ResponseCallback {
    private final DelayedRetryTask retryTask;

    /**
     * 回调
     *
     * @param retryTask 重试任务
     */
    public DelayedResponseCallback(DelayedRetryTask retryTask) {
        this.retryTask = retryTask;
    }

    @Override
    public void onSuccess(Object map) {
        handleMap((Map) map);
    }


    public void handleMap(Map map) {
    }


    @Override
    public void onFailure(String msg) {
        ExperimentLoader.scheduleRetry(retryTask.loader, retryTask.retry - 1, retryTask.scheduledAt);
    }
}
