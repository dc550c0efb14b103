/*
 * Contract for answering a named, versioned bridge call with a JSON reply.
 */
package app.track;

import org.json.JSONObject;

public interface BridgeHandler {

    JSONObject handle(String bridgeName, String bridgeVersion, JSONObject content);

}
