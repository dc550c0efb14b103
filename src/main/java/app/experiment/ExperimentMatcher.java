/*
 * Describes one experiment lookup by key, group, parameter map and type, and collects
 * ExperimentValue items for it together with a loaded flag. matches compares a request against
 * those four fields.
 */
package app.experiment;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.experiment2.ExperimentValue;

/**
 * 实验匹配器
 */
public class ExperimentMatcher {
    private final int type;
    private final String key;
    private final String group;
    private final Map params;

    private final List items = new ArrayList();
    private boolean loaded = false;

    public ExperimentMatcher(String key, String group, Map params, int type) {
        this.key = key;
        this.group = group;
        this.params = params;
        this.type = type;
    }

    public List getItems() {
        return items;
    }

    public void addItem(ExperimentValue v) {
        items.add(v);
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean matches(String key, String group, Map params, int type) {
        // Group is compared only when params is non-null; with null params any group matches,
        // provided this matcher's params are null too.
        return TextUtils.equals(key, this.key)
                && (params == null || TextUtils.equals(group, this.group))
                && paramsMatch(params) && type == this.type;
    }

    /**
     * Both null match and one null does not; otherwise the sizes must be equal and every key here
     * must map to an equal value there. Keys must be Strings and values here non-null, since the
     * loop casts the keys and calls equals on the values.
     */
    private boolean paramsMatch(Map another) {
        // 1. both null
        if (another == null && this.params == null) return true;
            // 2. all not null
        else if (another != null && this.params != null) {
            // 2.1 same in size
            if (another.size() != this.params.size()) return false;
            else {
                // 2.2 same keys and equal values
                for (Object o : this.params.entrySet()) {
                    Map.Entry entry = (Map.Entry) o;
                    String key = (String) entry.getKey();
                    Object value = entry.getValue();

                    if (!another.containsKey(key)) return false;
                    Object value2 = another.get(key);

                    if (!value.equals(value2)) return false;
                }
                return true;
            }
            // 3. only one is null
        } else return false;
    }

    public boolean isLoaded() {
        return loaded;
    }

}
