/*
 * Callback contract for DelayedTaskScheduler tasks; the scheduler only ever calls onTimeout, and
 * the implementations here leave onEvent empty and return null from createReport.
 */
package analytics.core;

import org.json.JSONObject;

/**
 * Listener that DelayedTaskScheduler calls back.
 */
public interface EventListener {

    /**
     * Reporting categories that ConfigUtils.isReportAllowed checks.
     */
    enum ReportType {
        /** App analytics: events, sessions and pages. */
        U_APP
    }

    void onEvent(Object payload);

    /**
     * Runs on the scheduler's worker with the payload and the id (code) it was scheduled under.
     */
    void onTimeout(Object payload, int id);

    /**
     * Lets a listener add a report section for the given time; null when it has none.
     */
    JSONObject createReport(long timestamp);
}
