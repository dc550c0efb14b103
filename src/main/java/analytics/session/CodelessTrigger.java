/*
 * Static entry point that hands the context to EventReporter to send codeless data.
 */
package analytics.session;

import android.content.Context;

/**
 * 同步全埋点数据：sends the stored data when the report policy allows it.
 */
public class CodelessTrigger {

    public static void trigger(Context context) {
        EventReporter.getInstance(context).sendCodelessData();
    }
}
