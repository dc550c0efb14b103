package app.auth;

/**
 * Auth：常量
 */
public class AuthConstants {

    /** Default titles of the protocol page, by ProtocolPageConfig.titleIndex: 0 Chinese, 1 English. */
    public static final String[] TITLES = {"服务协议", "Service Agreement"};
}
