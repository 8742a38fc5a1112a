package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Pinch zoom and pan of the board. TODO(issue 5)
 */
public class ZoomableLayout extends FrameLayout {

    public ZoomableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScaleChangedListener(OnScaleChangedListener listener) {
    }

    /**
     * The visible board area in board coordinates.
     */
    public Rect getArea() {
        return new Rect();
    }

    public void resetZoom() {
    }

    public boolean getPanLockState() {
        return false;
    }

    public void setPanLockState(boolean locked) {
    }

    public interface OnScaleChangedListener {
        void onScaleChanged(float scale, int offsetX, int offsetY, boolean debounce);

        void onPanBlocked();

        void onAreaChanged(Rect panelRect);
    }
}
