/*
 * Pretty-prints JSON text with two-space indents, choosing object or array by the first non-blank
 * character.
 */
package json;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 日志用的 JSON 格式化
 */
public class JsonFormatter {

    /**
     * 缩进输出 JSON 对象或数组；空文本或不是 JSON 时原样返回
     */
    public static String format(String json) {
        if (json == null) {
            return null;
        }
        try {
            String text = json.trim();
            if (text.startsWith("{")) return new JSONObject(text).toString(2);
            if (text.startsWith("[")) return new JSONArray(text).toString(2);
        } catch (Exception e) {
            // 不是 JSON，原样返回
        }
        // Whitespace-only or malformed text, or text that starts with any other character, comes
        // back untrimmed, exactly as given.
        return json;
    }
}
