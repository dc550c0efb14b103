/*
 * String constants only: console templates in which @ marks where ConsoleLog.printTemplate puts a
 * value and |, given as the delimiter, splits lines.
 */
package analytics.session;

/**
 * Console templates for ConsoleLog.printTemplate. "@" is the placeholder for a value and "|"
 * separates lines.
 */
public class LogTags {
    public static final String INTEGRATED_TEST =
            "集成测试模式已配置|需要同时打开Logger.DEBUG才会使用实时发送策略";
    public static final String POLICY_DEFAULT = "当前发送策略为：启动时发送";
    public static final String POLICY_INTERVAL = "当前发送策略为：间隔发送，间隔时间为 @ 秒";
    public static final String POLICY_REALTIME = "当前发送策略为：实时发送";
    public static final String POLICY_QUASI_REALTIME = "当前发送策略为：准实时发送，间隔时间为 @ 秒";
}
