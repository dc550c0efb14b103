package app.http;

/**
 * RequestHelper acts only on these two values.
 */
public enum HttpMethod {

    /**
     * POST 请求
     */
    POST,

    /**
     * GET 请求
     */
    GET

}
