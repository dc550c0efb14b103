/*
 * Maps the single known result, OK, to its numeric code 0.
 */
package analytics.session;

/**
 * 服务端响应体中的结果码
 */
public enum ResultCode {
    OK(0);

    private final int code;

    ResultCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
