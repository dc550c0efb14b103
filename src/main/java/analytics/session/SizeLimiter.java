/*
 * Measures session packets as UTF-8 JSON and trims oversize ones in place. split keeps calling
 * computeSize while it removes the "error", "gkv" and "ekv" entries of content.analytics in that
 * order, stopping as soon as the packet fits. If it is still too big, it cuts the sessions array
 * down to its first element. It returns the same object, which can still be over the limit.
 */
package analytics.session;

import android.content.Context;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Packet size and splitting of oversize session packets.
 */
public class SizeLimiter {

    /**
     * The packet's size in bytes as UTF-8 JSON.
     */
    public static long computeSize(JSONObject packet) {
        // A null packet counts as 0 bytes. A character outside ASCII adds 2 to 4 bytes, so the
        // result can be larger than the string length.
        return packet == null ? 0L : packet.toString().getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * 数据包切分：drops errors, then game events, then events from content.analytics until the
     * packet fits, then keeps only the first session. The header (with eof) stays.
     */
    public static JSONObject split(Context context, long limit, JSONObject packet) {
        JSONObject content = packet.optJSONObject("content");
        JSONObject analytics = content == null ? null : content.optJSONObject("analytics");
        // Without an analytics object nothing can be trimmed, so the packet comes back unchanged
        // whatever its size.
        if (analytics == null) {
            return packet;
        }
        String[] parts = {"error", "gkv", "ekv"};
        for (String part : parts) {
            // Size is checked before each removal, so a packet that already fits loses nothing.
            // For example, with limit 1000, sizes of 1500, then 1200, then 900 remove "error" and
            // "gkv" and keep "ekv".
            if (computeSize(packet) <= limit) {
                return packet;
            }
            analytics.remove(part);
        }
        JSONArray sessions = analytics.optJSONArray("sessions");
        // Runs only if the loop removed all three parts and the packet is still too big. With one
        // session or none the packet is returned as it is.
        if (computeSize(packet) > limit && sessions != null && sessions.length() > 1) {
            try {
                analytics.put("sessions", new JSONArray().put(sessions.get(0)));
            } catch (Throwable e) {
            }
        }
        return packet;
    }
}
