/*
 * Reads SelectionMode's private static entries field by reflection and expects the same constants,
 * in the same order, as values().
 */
package app.gesture;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;

public class SelectionModeTest {

    @Test
    public void entriesFollowTheConstantOrder() throws Exception {
        Field entries = SelectionMode.class.getDeclaredField("entries");
        entries.setAccessible(true);
        assertEquals(Arrays.asList(SelectionMode.values()), entries.get(null));
    }
}
