/*
 * Answers every bridge call with a fixed success reply and offers helpers that pull optional
 * sections (sdkArgs, cusp, transp, ap) out of a call's JSON arguments. The helpers flatten these
 * sections into Maps through toMap. Each returns null when its section is absent or not a JSON
 * object, and swallows conversion errors instead of throwing.
 */
package app.track;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultBridgeHandler implements BridgeHandler {

    @Override
    public JSONObject handle(String bridgeName, String bridgeVersion, JSONObject arguments) {
        return this.successResponse();
    }

    public Map parseSdkArgs(JSONObject arguments) {
        JSONObject sdkArgs = null;
        Map ret = null;
        if (arguments.has("sdkArgs")) {
            sdkArgs = arguments.optJSONObject("sdkArgs");

            try {
                // Copies the bridge name and version into the nested sdkArgs object itself, so the
                // caller's JSON changes too; if sdkArgs is not an object, the put fails on null
                // and the catch leaves the result null.
                if (arguments.has("_bridgeName")){

                    sdkArgs.put("_bridgeName",arguments.optString("_bridgeName"));
                }
                if (arguments.has("_bridgeVersion")){

                    sdkArgs.put("_bridgeVersion",arguments.optString("_bridgeVersion"));
                }
            }catch (Throwable e){}

        }

        if (sdkArgs != null) {
            try {
                ret = this.toMap(sdkArgs);
            } catch (Throwable e) {
            }
        }

        return ret;
    }

    public JSONObject successResponse() {
        JSONObject response = null;

        try {
            // Built fresh from a literal on each call, so a caller can modify the reply without
            // affecting later ones.
            response = new JSONObject("{\"result\":{},\"msg\":\"UA_SUCCESS\",\"code\":0}");
        } catch (JSONException e) {
        }

        return response;
    }

    public Map parseCusp(JSONObject arguments) {
        JSONObject cusp = null;
        if (arguments.has("cusp")) {
            cusp = arguments.optJSONObject("cusp");
        }

        Map ret = null;
        if (cusp != null) {
            try {
                ret = this.toMap(cusp);
            } catch (Throwable e) {
            }
        }

        // An empty cusp object still yields a map, marked with $$_ignore=1 instead of being left
        // empty.
        if (ret != null && ret.size() == 0) {
            ret.put("$$_ignore", "1");
        }

        return ret;
    }

    public Map parseTransp(JSONObject arguments) {
        Map transp = null;
        if(arguments.has("transp")) {
            JSONObject transpJson = arguments.optJSONObject("transp");
            transp = null;
            if(transpJson != null) {
                try {
                    transp = this.toMap(transpJson);
                } catch (Throwable e) {
                }
            }
        } else {
            // With no transp key at all, the tracker's pending params are inherited (an empty map
            // if none); a transp key holding a non-object gives null instead.
            transp = PageTracker.getInstance().getPendingParams();
        }

        return transp;
    }

    public Map parseAp(JSONObject arguments) {
        JSONObject ap = null;
        if (arguments.has("ap")) {
            ap = arguments.optJSONObject("ap");
        }

        Map ret = null;
        if (ap != null) {
            try {
                ret = this.toMap(ap);
            } catch (Throwable e) {
            }
        }

        return ret;
    }

    /**
     * Shallow conversion: nested objects become their JSON text, other values such as arrays,
     * numbers and JSONObject.NULL are kept as get returns them, and empty keys are skipped.
     */
    public Map toMap(JSONObject jo) {
        Map map = new HashMap();
        Iterator jsonIt = jo.keys();

        while(jsonIt.hasNext()) {
            // Per-key catch, so one failing key is skipped without losing the others.
            try {
                String name = String.valueOf(jsonIt.next());
                if(!TextUtils.isEmpty(name)) {
                    Object value = jo.get(name);
                    if(value != null) {
                        if(value instanceof JSONObject) {
                            map.put(name, value.toString());
                        } else {
                            map.put(name, value);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        return map;
    }
}
