/*
 * With capacity 2, offering a, b and c drops the oldest and leaves b and c in slots 0 and 1.
 * Reading a slot past the end gives null, and set returns false out of range without changing
 * anything, but replaces in place within range.
 */
package app.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoundedQueueTest {

    @Test
    public void offerKeepsBoundGetAndSetBySlot() {
        BoundedQueue<String> queue = new BoundedQueue<>(2);
        queue.offer("a");
        queue.offer("b");
        queue.offer("c");
        assertEquals(2, queue.size());
        assertEquals("b", queue.get(0));
        assertEquals("c", queue.get(1));
        assertNull(queue.get(2));
        assertTrue(queue.set(0, "x"));
        assertEquals("x", queue.get(0));
        assertEquals("c", queue.get(1));
        assertFalse(queue.set(5, "y"));
        assertEquals(2, queue.size());
    }
}
