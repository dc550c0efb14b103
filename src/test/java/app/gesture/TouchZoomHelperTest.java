/*
 * Feeds synthetic MotionEvents to TouchZoomHelper and records the listener's callbacks, its scale
 * factors and the last focus. Scaling starts from a two-finger pinch, from a double tap followed
 * by a one-finger drag, or from a stylus drag with its primary button held; moves within the touch
 * slop start nothing.
 */
package app.gesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.InputDevice;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TouchZoomHelperTest {

    private static final int STYLUS = MotionEvent.TOOL_TYPE_STYLUS;
    private static final int FINGER = MotionEvent.TOOL_TYPE_FINGER;

    /**
     * Each test method runs on a fresh instance, so these start empty.
     */
    private final List<String> calls = new ArrayList<>();
    private final List<Float> factors = new ArrayList<>();
    private float focusX, focusY;
    private long downTime;

    private final TouchZoomHelper helper = new TouchZoomHelper(RuntimeEnvironment.getApplication(),
            new TouchZoomHelper.Listener() {
                @Override public void onEnd(TouchZoomHelper detector) { calls.add("end"); }

                @Override public boolean onBegin(TouchZoomHelper detector) {
                    calls.add("begin");
                    return true;
                }

                @Override public boolean onScale(TouchZoomHelper detector) {
                    calls.add("scale");
                    factors.add(detector.getScaleFactor());
                    focusX = detector.getFocusX();
                    focusY = detector.getFocusY();
                    return true;
                }
            });

    /** Sends one event as a view receives it: pointers given as x, y pairs. */
    private void send(long time, int action, int toolType, int buttonState, float... xy) {
        // Pointer i takes xy[2i] and xy[2i+1] and id i, so ids always run from 0 to count-1 in
        // index order.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = toolType;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Later events reuse the last ACTION_DOWN time, as every event of one gesture carries its
        // down time.
        if (action == MotionEvent.ACTION_DOWN) downTime = time;
        int source = toolType == STYLUS ? InputDevice.SOURCE_STYLUS : InputDevice.SOURCE_TOUCHSCREEN;
        // Fixed arguments: precision 1 on both axes, device 0, edge flags 0 and flags 0.
        MotionEvent event = MotionEvent.obtain(downTime, time, action, count, properties, coords,
                0, buttonState, 1, 1, 0, 0, source, 0);
        helper.onTouchEvent(event);
        event.recycle();
    }

    /**
     * Packs the pointer index into the action: ACTION_POINTER_DOWN (5) with index 1 becomes 5 | 1
     * << 8 = 261.
     */
    private static int pointer(int action, int index) {
        return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }

    /**
     * Down, then up 50 ms later, then a second down at 150 ms on the same spot; the drags that
     * follow continue this second touch.
     */
    private void doubleTap(float x, float y) {
        send(0, MotionEvent.ACTION_DOWN, FINGER, 0, x, y);
        send(50, MotionEvent.ACTION_UP, FINGER, 0, x, y);
        send(150, MotionEvent.ACTION_DOWN, FINGER, 0, x, y);
    }

    @Test
    public void twoFingersMovingApartScaleAroundTheirFocusUntilOneLifts() {
        send(0, MotionEvent.ACTION_DOWN, FINGER, 0, 100, 300);
        send(10, pointer(MotionEvent.ACTION_POINTER_DOWN, 1), FINGER, 0, 100, 300, 300, 300);
        send(20, MotionEvent.ACTION_MOVE, FINGER, 0, 80, 300, 320, 300);
        send(30, MotionEvent.ACTION_MOVE, FINGER, 0, 40, 300, 360, 300);
        assertEquals(Arrays.asList("begin", "scale", "scale"), calls);
        // The span grows from 240 (80 to 320) to 320 (40 to 360), so the second factor is 320/240
        // ≈ 1.333; the focus is the midpoint, (40+360)/2 = 200, at y 300.
        assertEquals(320f / 240f, factors.get(1), 1e-4f);
        assertEquals(200f, focusX, 1e-4f);
        assertEquals(300f, focusY, 1e-4f);

        // Lifting pointer 1 leaves one finger, which ends the scale.
        send(40, pointer(MotionEvent.ACTION_POINTER_UP, 1), FINGER, 0, 40, 300, 360, 300);
        assertEquals("end", calls.get(3));
    }

    @Test
    public void doubleTapThenDragZoomsInDownwardsAndOutUpwards() {
        doubleTap(200, 400);
        send(170, MotionEvent.ACTION_MOVE, FINGER, 0, 200, 420);
        send(190, MotionEvent.ACTION_MOVE, FINGER, 0, 200, 460);
        send(210, MotionEvent.ACTION_MOVE, FINGER, 0, 200, 430);
        send(230, MotionEvent.ACTION_UP, FINGER, 0, 200, 430);
        assertEquals(Arrays.asList("begin", "scale", "scale", "scale", "end"), calls);
        // Dragging down from 400 to 460 zooms in and moving back up to 430 zooms out, while the
        // focus stays at the tap's y of 400.
        assertTrue(factors.get(1) > 1);
        assertTrue(factors.get(2) < 1);
        assertEquals(400f, focusY, 1e-4f);
    }

    @Test
    public void stylusPrimaryButtonPansUntilReleased() {
        int button = MotionEvent.BUTTON_STYLUS_PRIMARY;
        send(0, MotionEvent.ACTION_DOWN, STYLUS, button, 200, 400);
        send(10, MotionEvent.ACTION_MOVE, STYLUS, button, 200, 430);
        send(20, MotionEvent.ACTION_MOVE, STYLUS, button, 200, 480);
        // The button is released here: this move ends the scale and the next one fires nothing,
        // with no ACTION_UP needed.
        send(30, MotionEvent.ACTION_MOVE, STYLUS, 0, 200, 490);
        send(40, MotionEvent.ACTION_MOVE, STYLUS, 0, 200, 520);
        assertEquals(Arrays.asList("begin", "scale", "scale", "end"), calls);
        assertTrue(factors.get(1) > 1);
    }

    @Test
    public void movesWithinTheTouchSlopBeginNothing() {
        send(0, MotionEvent.ACTION_DOWN, FINGER, 0, 100, 300);
        send(10, pointer(MotionEvent.ACTION_POINTER_DOWN, 1), FINGER, 0, 100, 300, 300, 300);
        // A span change of only 10 (200 to 210) begins nothing, so the cancel brings no end call.
        send(20, MotionEvent.ACTION_MOVE, FINGER, 0, 95, 300, 305, 300);
        send(30, MotionEvent.ACTION_CANCEL, FINGER, 0, 95, 300, 305, 300);

        doubleTap(200, 400);
        // A 5-pixel drag after the double tap also stays within the slop.
        send(170, MotionEvent.ACTION_MOVE, FINGER, 0, 200, 405);
        send(190, MotionEvent.ACTION_UP, FINGER, 0, 200, 405);
        assertEquals(Arrays.asList(), calls);
    }
}
