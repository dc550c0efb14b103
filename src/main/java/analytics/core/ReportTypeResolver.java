/*
 * Ignores the context and always returns U_APP, the only ReportType constant.
 */
package analytics.core;

import android.content.Context;

/**
 * Picks the report category of events recorded in this app: all of them are app analytics.
 */
public class ReportTypeResolver {

    public static EventListener.ReportType getReportType(Context context) {
        return EventListener.ReportType.U_APP;
    }
}
