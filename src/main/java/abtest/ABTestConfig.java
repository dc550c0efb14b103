/*
 * Immutable holder of the experiment service URL and the request timeout in milliseconds; the
 * one-argument constructor fills in 3000 ms.
 */
package abtest;

/**
 * A/B 测试 SDK 的配置：实验服务的地址与请求超时
 */
public class ABTestConfig {
    // 未指定超时时使用的默认值（毫秒）
    private static final int DEFAULT_TIMEOUT_MS = 3000;

    // 实验服务地址，实验请求以 POST 发往这里
    public final String url;
    // 请求超时（毫秒）
    public final int timeout;

    public ABTestConfig(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public ABTestConfig(String url) {
        this(url, DEFAULT_TIMEOUT_MS);
    }
}
