/*
 * Compares two objects by a long read from a settable key, "page_start" by default, for ascending
 * sorts. Items that are not JSONObjects, and missing or non-numeric values, count as 0.
 */
package analytics.utils;

import java.util.Comparator;

import org.json.JSONObject;

/**
 * Orders page objects by a numeric key, ascending; a missing key counts as 0.
 */
public class PageStartComparator implements Comparator<Object> {
    private String key = "page_start";

    public PageStartComparator() {
    }

    /**
     * The key is shared by every later compare, so set it before a sort starts, never during one.
     */
    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public int compare(Object a, Object b) {
        long left = a instanceof JSONObject ? ((JSONObject) a).optLong(key) : 0L;
        long right = b instanceof JSONObject ? ((JSONObject) b).optLong(key) : 0L;
        return Long.compare(left, right);
    }
}
