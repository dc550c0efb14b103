/*
 * Answers auto-track questions from two fixed local switches and from values read fresh from
 * ConfigUtils on every call, so a config update takes effect without a restart. Both config
 * readers use ContextProvider's app context. When none is set yet, ConfigUtils returns the
 * defaults, which turn sampling and the blacklist off.
 */
package analytics.codeless;

import android.content.Context;
import android.text.TextUtils;

import analytics.context.ContextProvider;
import analytics.core.ConfigUtils;
import analytics.session.ProfileIdentity;

/**
 * Local auto-track (codeless) settings, and the sampling rate and element-type blacklist from the
 * stored config (sample_rate: percent of devices and events kept; codeless_type_blacklist:
 * comma-separated element types).
 */
public class CodelessConfig {
    private static final CodelessConfig INSTANCE = new CodelessConfig();
    /** Local click auto-track switch. */
    private final boolean autoTrackEnabled = true;
    /** Local Fragment page switch. */
    private final boolean fragmentTrackEnabled = true;

    public static CodelessConfig getInstance() {
        return INSTANCE;
    }

    public boolean isAutoTrackEnabled() {
        return autoTrackEnabled;
    }

    public boolean isFragmentTrackEnabled() {
        return fragmentTrackEnabled;
    }

    /**
     * Sampling is on when the config holds a rate below 100.
     */
    public static boolean isSamplingEnabled() {
        int rate = sampleRate();
        // Example: a stored "30" gives true; "100", an absent key (-1) or unparsable text gives
        // false.
        return rate >= 0 && rate < 100;
    }

    /**
     * True keeps the event: the device identity with the event id falls into the kept percent.
     */
    public static boolean isSampled(String eventId, String pageName) {
        int rate = sampleRate();
        if (rate < 0 || rate >= 100) {
            return true;
        }
        Context context = ContextProvider.getAppContext();
        String identity = ProfileIdentity.getInstance().getIdentity(context);
        // The hash of identity plus event id picks a bucket from 0 to 99, so one device keeps or
        // drops a given event id consistently; pageName is not used. Example: hash -1234 % 100 is
        // -34, abs gives 34, and the event is kept when rate exceeds 34.
        int bucket = Math.abs((identity + "|" + eventId).hashCode() % 100);
        return bucket < rate;
    }

    public static boolean isBlacklistedType(String elementType) {
        String list = ConfigUtils.getConfigValue(ContextProvider.getAppContext(),
                "codeless_type_blacklist", "");
        if (TextUtils.isEmpty(list) || TextUtils.isEmpty(elementType)) {
            return false;
        }
        // Entries are trimmed and compared ignoring case, so " Button" matches button.
        for (String type : list.split(",")) {
            if (elementType.equalsIgnoreCase(type.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * -1 when no valid rate is stored.
     */
    private static int sampleRate() {
        try {
            return Integer.parseInt(ConfigUtils.getConfigValue(ContextProvider.getAppContext(),
                    "sample_rate", "-1").trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
