/*
 * Holds the latest init data. Each onInitSuccess replaces the previous bean, and passing null
 * clears it.
 */
package app.auth;

/**
 * Auth：初始化数据session
 */
public class InitSession {

    /** The data of the last successful init, null until one succeeds. */
    public InitBean initBean;

    /**
     * Keeps the init data (status, msg and the appId/appSecret/serviceType/rsaKey entries).
     */
    public void onInitSuccess(InitBean bean) {
        this.initBean = bean;
    }
}
