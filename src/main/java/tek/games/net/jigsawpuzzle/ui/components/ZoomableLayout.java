/*
 * Zooms and pans its first child by setting that child's pivot, scale and translation rather than
 * moving the layout itself. The state is a scale from 1 to MAX_SCALE plus an offset, the board
 * point shown at this view's top-left corner. Pinches through the ScaleGestureDetector and
 * one-finger drags past the touch slop both change it, and apply clamps the state and pushes it to
 * the child and the listener. Multi-finger events are taken from the children; one-finger drags
 * reach onTouchEvent only when no child handled the down.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Pinch zoom and pan (unless locked) of the board, its child; areas are in board coordinates.
 */
public class ZoomableLayout extends FrameLayout {
    private static final float MAX_SCALE = 4f;
    private final ScaleGestureDetector detector;
    private final int slop;
    private OnScaleChangedListener listener;
    private float scale = 1f;
    /**
     * Board coordinates, unscaled, of the visible area's top-left corner.
     */
    private float offsetX;
    private float offsetY;
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;
    private boolean panning;
    private boolean panLocked;

    public ZoomableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector gesture) {
                float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * gesture.getScaleFactor()));
                // Keeps the board point under the pinch focus fixed: focus x 200 going from scale
                // 1 to 2 adds 200 - 100 = 100, so board point offsetX + 200 stays under the
                // finger.
                offsetX += gesture.getFocusX() / scale - gesture.getFocusX() / newScale;
                offsetY += gesture.getFocusY() / scale - gesture.getFocusY() / newScale;
                scale = newScale;
                apply(false);
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector gesture) {
                // Reports the final state with settled true once the pinch ends.
                apply(true);
            }
        });
    }

    public void setOnScaleChangedListener(OnScaleChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Fed here so the detector also tracks gestures whose single-finger part a child is
        // handling.
        detector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startTouch(event.getX(), event.getY());
        }
        // A second finger takes the gesture away from the child; one-finger touches go to the
        // child first.
        return event.getPointerCount() > 1;
    }

    private void startTouch(float x, float y) {
        downX = lastX = x;
        downY = lastY = y;
        panning = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // The down was already fed to the detector in onInterceptTouchEvent, which runs for every
        // down, so it is skipped here to avoid feeding it twice.
        if (action != MotionEvent.ACTION_DOWN) {
            detector.onTouchEvent(event);
        }
        if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !detector.isInProgress()) {
            // Panning starts only once the finger has moved past the slop from where it went down.
            if (!panning && Math.hypot(event.getX() - downX, event.getY() - downY) > slop) {
                panning = true;
                // With the pan locked, the listener is told once per gesture that a pan was
                // attempted.
                if (panLocked && listener != null) listener.onPanBlocked();
            }
            if (panning && !panLocked) {
                // Dividing the screen movement by the scale gives the board movement: at scale 2,
                // a 40 px drag shifts the offset by 20 board units.
                offsetX -= (event.getX() - lastX) / scale;
                offsetY -= (event.getY() - lastY) / scale;
                apply(false);
            }
            lastX = event.getX();
            lastY = event.getY();
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            // Takes whichever of the first two pointers stays down, and restarts panning from it
            // so the board does not jump.
            int remaining = event.getActionIndex() == 0 ? 1 : 0;
            startTouch(event.getX(remaining), event.getY(remaining));
        } else if (action == MotionEvent.ACTION_UP && panning && !panLocked) {
            apply(true);
        }
        return true;
    }

    /**
     * Keeps the visible area on the board, transforms the board and reports the change.
     */
    private void apply(boolean settled) {
        View board = getChildAt(0);
        if (board == null) return;
        // Clamps so the visible area stays on the board; a 2000 px board in a 1000 px view at
        // scale 2 allows offsets 0..1500.
        offsetX = Math.max(0, Math.min(offsetX, board.getWidth() - getWidth() / scale));
        offsetY = Math.max(0, Math.min(offsetY, board.getHeight() - getHeight() / scale));
        // A pivot at the top-left lets the translation alone position the scaled board.
        board.setPivotX(0);
        board.setPivotY(0);
        board.setScaleX(scale);
        board.setScaleY(scale);
        // Moves board point offsetX to the view's left edge; at scale 2 and offset 100, the board
        // shifts 200 px left.
        board.setTranslationX(-offsetX * scale);
        board.setTranslationY(-offsetY * scale);
        // The settled flag is passed as the listener's debounce argument, and the offsets are
        // rounded to whole board units.
        if (listener != null) listener.onScaleChanged(scale, Math.round(offsetX), Math.round(offsetY), settled);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Reports the view's own size in view pixels, not in board units.
        if (listener != null) listener.onAreaChanged(new Rect(0, 0, w, h));
    }

    /**
     * The visible board area in board coordinates.
     */
    public Rect getArea() {
        // At scale 2 in a 1000 by 600 view with offset (100, 50), this gives (100, 50, 600, 350).
        return new Rect(Math.round(offsetX), Math.round(offsetY), Math.round(offsetX + getWidth() / scale), Math.round(offsetY + getHeight() / scale));
    }

    public void resetZoom() {
        scale = 1f;
        offsetX = 0;
        offsetY = 0;
        apply(true);
    }

    public boolean getPanLockState() {
        return panLocked;
    }

    public void setPanLockState(boolean locked) {
        // Stops only one-finger panning; a pinch zoom still moves the offset.
        panLocked = locked;
    }

    public interface OnScaleChangedListener {
        void onScaleChanged(float scale, int offsetX, int offsetY, boolean debounce);

        void onPanBlocked();

        void onAreaChanged(Rect panelRect);
    }
}
