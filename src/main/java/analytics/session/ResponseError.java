/*
 * One error kind with a fixed readable message, read through getMessage.
 */
package analytics.session;

/**
 * 请求的错误
 */
public enum ResponseError {
    EmptyResponse("empty response");

    private final String message;

    ResponseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
