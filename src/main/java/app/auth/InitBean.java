/*
 * Holds the parsed init reply: a status string, a message, and a raw list that InitResponseHandler
 * fills with one Info per element of the reply's info array.
 */
package app.auth;

import java.util.List;

/**
 * Auth：初始化接口数据Bean
 *
 */
public class InitBean {

    public String status;
    public String msg;
    /**
     * Raw List type; InitResponseHandler always stores an ArrayList of InitBean.Info here, empty
     * when the reply has none.
     */
    public List info;

    @Override
    public String toString() {
        return "InitBean{" +
                "status='" + status + '\'' +
                ", msg='" + msg + '\'' +
                ", info=" + info +
                '}';
    }

    public static class Info {
        public String appId;
        public String appSecret;
        public int serviceType;
        public String rsaKey;

        @Override
        public String toString() {
            return "Info{" +
                    "appId='" + appId + '\'' +
                    ", appSecret='" + appSecret + '\'' +
                    ", serviceType=" + serviceType +
                    ", rsaKey='" + rsaKey + '\'' +
                    '}';
        }
    }
}
