/*
 * Checks how DefaultBridgeHandler turns parts of a bridge call's JSON into maps: sdkArgs, cusp,
 * transp and ap each give a map for a JSON object and null for another type.
 */
package app.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DefaultBridgeHandlerTest {
    private final DefaultBridgeHandler handler = new DefaultBridgeHandler();

    @Test
    public void sdkArgsPresentAbsentAndNotObject() throws Exception {
        JSONObject args = new JSONObject("{\"sdkArgs\":{\"id\":\"e1\",\"n\":{\"k\":1}},"
                + "\"_bridgeName\":\"track\",\"_bridgeVersion\":\"2\"}");
        // Nested objects become their JSON text, as n shows, and the top-level _bridgeName and
        // _bridgeVersion are copied into the map.
        Map parsed = handler.parseSdkArgs(args);
        assertEquals("e1", parsed.get("id"));
        assertEquals("{\"k\":1}", parsed.get("n"));
        assertEquals("track", parsed.get("_bridgeName"));
        assertEquals("2", parsed.get("_bridgeVersion"));
        assertNull(handler.parseSdkArgs(new JSONObject()));
        assertNull(handler.parseSdkArgs(new JSONObject("{\"sdkArgs\":\"text\"}")));
    }

    @Test
    public void cuspPresentEmptyAbsentAndNotObject() throws Exception {
        assertEquals("v", handler.parseCusp(new JSONObject("{\"cusp\":{\"k\":\"v\"}}")).get("k"));
        // An empty cusp still yields a map, holding $$_ignore set to 1.
        assertEquals("1", handler.parseCusp(new JSONObject("{\"cusp\":{}}")).get("$$_ignore"));
        assertNull(handler.parseCusp(new JSONObject()));
        assertNull(handler.parseCusp(new JSONObject("{\"cusp\":[1]}")));
    }

    @Test
    public void transpFallsBackToPendingParams() throws Exception {
        assertEquals("v", handler.parseTransp(new JSONObject("{\"transp\":{\"k\":\"v\"}}"))
                .get("k"));
        // A transp that is not an object gives null rather than the fallback.
        assertNull(handler.parseTransp(new JSONObject("{\"transp\":3}")));
        // With no transp, the next-page params set on the PageTracker singleton are used; they are
        // cleared afterwards so other tests start without them.
        PageTracker.getInstance().setNextPageParams(Collections.singletonMap("p", "q"));
        assertEquals("q", handler.parseTransp(new JSONObject()).get("p"));
        PageTracker.getInstance().setNextPageParams(null);
    }

    @Test
    public void apPresentAbsentAndNotObject() throws Exception {
        assertEquals("Button", handler.parseAp(new JSONObject("{\"ap\":{\"element_type\":"
                + "\"Button\"}}")).get("element_type"));
        assertNull(handler.parseAp(new JSONObject()));
        assertNull(handler.parseAp(new JSONObject("{\"ap\":\"x\"}")));
        // handle with any name and null args still answers code 0.
        assertEquals(0, handler.handle("any", "1", null).getInt("code"));
    }
}
