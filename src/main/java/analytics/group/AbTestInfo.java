/*
 * Each getInstance makes a new object holding the given context. isActive rereads the config on
 * every call and falls back to ContextProvider's app context when that context is null. Only the
 * exact string "1" counts as active.
 */
package analytics.group;

import android.content.Context;

import analytics.context.ContextProvider;
import analytics.core.ConfigUtils;

/**
 * Whether a codeless A/B test runs on this device: the stored config value ab_test is "1".
 */
public class AbTestInfo {
    private final Context context;

    private AbTestInfo(Context context) {
        this.context = context;
    }

    public static AbTestInfo getInstance(Context context) {
        return new AbTestInfo(context);
    }

    public boolean isActive() {
        Context ctx = context != null ? context : ContextProvider.getAppContext();
        return "1".equals(ConfigUtils.getConfigValue(ctx, "ab_test", "0"));
    }
}
