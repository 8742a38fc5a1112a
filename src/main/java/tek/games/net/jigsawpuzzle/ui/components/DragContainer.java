package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The play area's container that draws a dragged piece under the finger. TODO(issue 5)
 */
public class DragContainer extends FrameLayout {
    public boolean mismatchReported = false;

    public DragContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isDragging() {
        return false;
    }

    public void setLeftHandedUI(boolean leftHanded) {
    }

    public void setZoom(float scale, int offsetX, int offsetY) {
    }

    public void release() {
    }
}
