/*
 * Holds the request fields that ThemeHelper.prepareRequest fills. They stay null or 0 until that
 * call succeeds.
 */
package app.auth;

/**
 * 认证请求：由 ThemeHelper.prepareRequest 填入参数
 */
public class AuthRequest {
    public String clientId;
    public String token;
    /** The operation, e.g. "mobileAuth". */
    public String type;
    public int mode;
    /** Told of the request's outcome. */
    public AuthCallback callback;
}
