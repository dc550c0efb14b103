/*
 * Performs one blocking HttpURLConnection call with the constructor's url, method and headers,
 * reporting the outcome through an HttpCallback instead of return values or exceptions. For GET
 * the JSON body becomes a query string through withQuery; for POST it is written as UTF-8. Any
 * status outside 200 to 299 is turned into an exception, so server errors reach onFailure just as
 * network errors do. send blocks the calling thread, and Android does not allow network calls on
 * the main thread.
 */
package analytics.session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 一次 HTTP 请求，在调用线程上同步执行
 */
public class HttpRequest {

    public enum RequestMethod {
        GET,
        POST
    }

    private final String url;
    private final RequestMethod method;
    private final Map<String, String> headers;
    private final HttpCallback callback;

    public HttpRequest(String url, RequestMethod method, Map<String, String> headers, HttpCallback callback) {
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.callback = callback;
    }

    /**
     * 发送请求：先回调 onStart，2xx 时回调 onSuccess(响应体)，否则（含连接失败、超时）回调 onFailure。
     * GET 不带请求体，body（JSON 对象）的顶层各项经 URL 编码后作为查询参数。
     *
     * @param timeoutMs 连接与读取的超时（毫秒）
     * @param body      POST 的请求体；GET 的查询参数
     */
    public void send(int timeoutMs, String body) {
        callback.onStart();
        String response;
        HttpURLConnection connection = null;
        try {
            String target = url;
            if (method == RequestMethod.GET && body != null) {
                // A GET body that is not valid JSON makes the JSONObject constructor throw, which
                // reaches onFailure before any connection is opened.
                target = withQuery(url, new JSONObject(body));
            }
            connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setRequestMethod(method.name());
            // The read timeout applies to each read, not to the whole body.
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (method == RequestMethod.POST && body != null) {
                // setDoOutput must come before getOutputStream; try-with-resources closes the
                // stream so the body is complete before the response code is requested.
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                response = bytes.toString("UTF-8");
            }
        } catch (Exception e) {
            callback.onFailure(e);
            return;
        } finally {
            if (connection != null) {
                // Runs on both the success and failure paths, after the body has been read fully
                // into memory.
                connection.disconnect();
            }
        }
        // 在 try 之外回调，回调里抛出的异常不会再当作请求失败
        callback.onSuccess(response);
    }

    /**
     * 把参数的顶层各项以 key=value 追加到 url 的查询串，key 与 value 均经 URL 编码
     */
    private static String withQuery(String url, JSONObject params) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // JSON key order decides parameter order; {"a":"x y","b":1} gives a=x+y&b=1, since
            // URLEncoder encodes a space as +.
            query.append(query.length() == 0 ? "" : "&")
                    .append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(params.opt(key)), "UTF-8"));
        }
        if (query.length() == 0) {
            return url;
        }
        // An existing query is extended with & instead of a second ?, so /p?k=1 becomes
        // /p?k=1&a=x+y.
        return url + (url.contains("?") ? "&" : "?") + query;
    }
}
