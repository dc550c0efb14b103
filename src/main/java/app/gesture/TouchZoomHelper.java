/*
 * Turns a stream of MotionEvents into scale gestures reported through Listener's onBegin, onScale
 * and onEnd calls. By default it measures a pinch: the focus is the centroid of the pointers and
 * the span is their doubled mean distance from it. A double tap, seen by the embedded
 * GestureDetector, or a pressed stylus button switches to a zoom or pan mode. In those modes the
 * focus stays at a saved anchor point and only vertical distance from it counts, so dragging up or
 * down scales. The caller must pass every event to onTouchEvent, and the getters report the event
 * being handled, for use inside listener callbacks.
 */
package app.gesture;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 双指缩放和单指双击手势检测
 */
public class TouchZoomHelper {

    /**
     * Normal means pinch measuring; the other two values make isActive() true and switch to
     * anchored, vertical-only measuring.
     */
    private static final int GESTURE_NORMAL = 0;
    private static final int GESTURE_ZOOM = 1;
    private static final int GESTURE_PAN = 2;

    private int state = GESTURE_NORMAL;
    private final Context context;
    private final Handler handler;
    private final Listener listener;
    private boolean gestureDetectorEnabled;
    private GestureDetector gestureDetector;
    private int touchSlop;
    private int minSpan;
    /**
     * The current values belong to the event being handled; the initial values are the baseline
     * getScaleFactor compares against, moved up to the current ones after each accepted update.
     */
    private float currentSpan;
    private float initialSpan;
    private float currentOffsetX;
    private float initialOffsetX;
    private float currentOffsetY;
    private float initialOffsetY;
    /**
     * Span at the last pointer change or gesture end; a new gesture starts only once the span
     * moves more than touchSlop away from it.
     */
    private float thresholdSpan;
    private float focusX;
    private float focusY;
    /**
     * Anchor point for zoom and pan modes, set by the double tap or by the first stylus-button
     * event.
     */
    private float lastX;
    private float lastY;
    private long eventTime;
    private long startTime;
    private boolean inProgress;
    private boolean panEnabled;
    /**
     * True when the first pointer is above the anchor; it flips the direction of scaling in
     * getScaleFactor.
     */
    private boolean scrollingUp;


    public TouchZoomHelper(Context context, Listener listener){
        this(context, listener, null);
    }

    public TouchZoomHelper(Context context, Listener listener, Handler handler){
        this.context = context;
        this.listener = listener;

        ViewConfiguration vc = ViewConfiguration.get(context);
        // Doubled system slop, so span changes smaller than this do not start a gesture.
        touchSlop = vc.getScaledTouchSlop() * 2;
        minSpan = 0;

        this.handler = handler;

        // Double-tap zoom is turned on only for target SDKs above 18, and stylus pan only above
        // 22.
        int targetSdkVersion = context.getApplicationInfo().targetSdkVersion;
        //TAG：开启单指双击放大手势
        if (targetSdkVersion > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setGestureDetectorEnabled(true);
        }
        // 开启触控笔按键平移手势
        if (targetSdkVersion > Build.VERSION_CODES.LOLLIPOP_MR1) {
            setPanEnabled(true);
        }
    }

    public static interface Listener{
        public void onEnd(TouchZoomHelper scaleGestureDetector);

        public boolean onBegin(TouchZoomHelper scaleGestureDetector);

        public boolean onScale(TouchZoomHelper scaleGestureDetector);
    }

    private boolean isActive(){
        return this.state != GESTURE_NORMAL;
    }

    public float getCurrentSpan(){
        return this.currentSpan;
    }

    public float getFocusX(){
        return this.focusX;
    }

    public float getFocusY(){
        return this.focusY;
    }

    public long getTimeDelta() {
        // Time since the gesture began or since the last update the listener accepted, as both
        // reset startTime.
        return eventTime - startTime;
    }

    public double getTimeDeltaSeconds() {
        return getTimeDelta() / 1000d;
    }

    public float getScaleFactor(){
        // In zoom or pan mode the factor follows drag direction rather than the raw ratio: with
        // scrollingUp false, initialSpan 200 and currentSpan 240, scaling is true, scaleBy is 0.5
        // × 0.2 = 0.1 and the result is 1.1; a baseline span within touchSlop gives 1.
        if(isActive()){
            boolean scaling = (scrollingUp && currentSpan < initialSpan)
                    || (!scrollingUp && currentSpan > initialSpan);

            float scaleBy = Math.abs(1 - currentSpan / initialSpan) * 0.5f;
            return (initialSpan <= touchSlop) ? 1 : (1 + (scaling ? scaleBy : -scaleBy));
        }
        // Pinch mode returns the plain ratio, for example 300 / 200 = 1.5, and 1 before any span
        // is recorded.
        return (initialSpan > 0) ? currentSpan / initialSpan : 1;
    }

    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        eventTime = event.getEventTime();

        // Fed first so that onDoubleTap, which fires on the second tap's down event, switches to
        // zoom mode before that same event is measured below.
        if (gestureDetectorEnabled)
            gestureDetector.onTouchEvent(event);

        int count = event.getPointerCount();

        boolean stylusButton = (event.getButtonState() & MotionEvent.BUTTON_STYLUS_PRIMARY) != 0;
        // Pan ends as soon as the stylus button is let go, even while the pen stays on the screen.
        boolean buttonReleased = (state == GESTURE_PAN) && !stylusButton;
        boolean streamComplete = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                || buttonReleased;

        if (action == MotionEvent.ACTION_DOWN || streamComplete) {
            // A new down or the end of the stream closes a running gesture with onEnd; a zoom or
            // pan mode whose gesture never began is reset silently, and only at stream end, so the
            // zoom set by a double tap on this down survives.
            if (inProgress) {
                listener.onEnd(this);
                inProgress = false;
                thresholdSpan = 0;
                state = GESTURE_NORMAL;
            } else if (isActive() && streamComplete) {
                // 不调用 listener.onEnd()，仅重置状态
                inProgress = false;
                thresholdSpan = 0;
                state = GESTURE_NORMAL;
            }

            // Nothing more is measured for an up, a cancel or a button release.
            if (streamComplete)
                return true;
        }

        // Pan starts on the first event that has the stylus button pressed while idle, anchored at
        // that event's position.
        if (!inProgress && panEnabled && !isActive() && !streamComplete && stylusButton) {
            //TAG;第一次初始化绘图事件
            lastX = event.getX();
            lastY = event.getY();
            state = GESTURE_PAN;
            thresholdSpan = 0;
        }

        boolean configurationChange = (
                action == MotionEvent.ACTION_POINTER_UP
                || action == MotionEvent.ACTION_POINTER_DOWN
                || action == MotionEvent.ACTION_DOWN
                || buttonReleased);

        boolean pointerUp = action == MotionEvent.ACTION_POINTER_UP;

        // The pointer being lifted is left out of the focus and span, so they describe only the
        // pointers that remain.
        final int skipIndex = pointerUp ? event.getActionIndex() : -1;

        float sumX = 0, sumY = 0, spanX = 0, spanY = 0, nextSpan;

        if(isActive()){
            // Zoom and pan keep the focus at the anchor instead of following the pointers.
            sumX = lastX;
            sumY = lastY;
            scrollingUp = event.getY() < sumY;
        }else{
            // Example: two pointers at x 100 and 300 give a focus x of 200.
            final int div = pointerUp ? count - 1 : count;

            for (int i = 0; i < count; i++) {
                if (skipIndex == i)
                    continue;

                sumX += event.getX(i);
                sumY += event.getY(i);
            }
            sumX /= div;
            sumY /= div;
        }

        for (int i = 0; i < count; i++) {
            if (skipIndex == i)
                continue;

            spanX += Math.abs(event.getX(i) - sumX);
            spanY += Math.abs(event.getY(i) - sumY);
        }

        // Mean absolute distance from the focus, doubled below, so pointers at x 100 and 300 give
        // 2 × 100 = 200, their actual gap.
        int div = pointerUp ? count - 1 : count;
        spanX /= div;
        spanY /= div;

        // Scale span 缩放倍数
        spanX *= 2.0f;
        spanY *= 2.0f;

        if(isActive()){
            // Only vertical distance from the anchor counts here: a pointer at y 500 with the
            // anchor at y 300 gives a span of 400.
            nextSpan = spanY;
        }else{
            nextSpan = (float) Math.hypot(spanX, spanY);
        }

        boolean wasInProgress = inProgress;

        focusX = sumX;
        focusY = sumY;

        // In pinch mode a pointer being added or lifted ends the running gesture, and the span at
        // that moment becomes the threshold reference.
        if (!isActive() && inProgress && (nextSpan < minSpan || configurationChange)) {
            listener.onEnd(this);
            inProgress = false;
            thresholdSpan = nextSpan;
        }

        if(configurationChange){
            // Baselines restart from the new pointer layout so the next factor does not jump.
            currentOffsetX = spanX;
            initialOffsetX = currentOffsetX;

            currentOffsetY = spanY;
            initialOffsetY = currentOffsetY;

            currentSpan = nextSpan;
            initialSpan = currentSpan;
            thresholdSpan = currentSpan;
        }

        // Zoom and pan need a span of at least touchSlop before they can begin; pinch has no
        // minimum, since minSpan is 0.
        int thresh = isActive() ? touchSlop : minSpan;

        // A gesture begins right after one ended on this same event, or once the span leaves the
        // band around thresholdSpan: with thresholdSpan 200 and touchSlop 32 it begins below 168
        // or above 232.
        if(!inProgress && nextSpan >= thresh && (wasInProgress || Math.abs(nextSpan - thresholdSpan) > touchSlop)){
            currentOffsetX = spanX;
            initialOffsetX = currentOffsetX;

            currentOffsetY = spanY;
            initialOffsetY = currentOffsetY;

            currentSpan = nextSpan;
            initialSpan = currentSpan;
            startTime = eventTime;

            //如果调用者想要忽略这个事件，会在稍后的更新中保持旧的状态。
            inProgress = listener.onBegin(this);
        }

        if (action == MotionEvent.ACTION_MOVE) {
            currentOffsetX = spanX;
            currentOffsetY = spanY;
            currentSpan = nextSpan;

            // Before a gesture begins the baseline follows every move; once one is running,
            // onScale returning false keeps the old baseline so the factor keeps growing across
            // moves.
            boolean updatePrev = true;
            if (inProgress) {
                updatePrev = listener.onScale(this);
            }

            if (updatePrev) {
                initialOffsetX = currentOffsetX;
                initialOffsetY = currentOffsetY;
                initialSpan = currentSpan;
                startTime = eventTime;
            }
        }

        return true;
    }

    public void setGestureDetectorEnabled(boolean enabled) {
        this.gestureDetectorEnabled = enabled;

        // The detector is built once and kept when disabled; disabling only stops events from
        // being fed to it.
        if (enabled && this.gestureDetector == null) {
            GestureDetector.OnGestureListener detectorListener =  new GestureDetector.SimpleOnGestureListener(){
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // The zoom mode lasts until the stream ends, so a double tap followed by a
                    // vertical drag scales around the tap point.
                    lastX = e.getX();
                    lastY = e.getY();
                    state = GESTURE_ZOOM;
                    return true;
                }
            };

            gestureDetector = new GestureDetector(context, detectorListener, handler);
        }
    }

    public void setPanEnabled(boolean enabled) {
        this.panEnabled = enabled;
    }

}
