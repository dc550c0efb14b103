/*
 * An immutable holder that pairs an experiment key and its value with an ABTestResultListener. The
 * fields are public and final, and each getter returns its field unchanged.
 */
package app.experiment2;

import abtest.ABTestResultListener;

public class ExperimentValue {
    public final ABTestResultListener listener;
    public final String key;
    public final Object value;
    public ExperimentValue(ABTestResultListener listener, String key, Object value) {
        this.listener = listener;
        this.key = key;
        this.value = value;
    }
    public Object getValue() {
        return value;
    }
    public String getKey() {
        return key;
    }
    public ABTestResultListener getListener() {
        return listener;
    }

}
