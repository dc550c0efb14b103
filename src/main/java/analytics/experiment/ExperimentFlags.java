/*
 * Reads the flag on each call; a missing key, or no app context yet, gives "0" and so off, and any
 * value but exactly "1" is off.
 */
package analytics.experiment;

import analytics.context.ContextProvider;
import analytics.core.ConfigUtils;

/**
 * SDK experiment switches from the stored config: a flag is on when its value is "1".
 */
public class ExperimentFlags {

    public static boolean isEnabled(String flagName) {
        return "1".equals(ConfigUtils.getConfigValue(ContextProvider.getAppContext(), flagName,
                "0"));
    }
}
