package analytics.core;

import android.content.Context;

/**
 * Picks the report category of events recorded in this app: all of them are app analytics.
 */
public class ReportTypeResolver {

    public static EventListener2.ReportType getReportType(Context context) {
        return EventListener2.ReportType.U_APP;
    }
}
