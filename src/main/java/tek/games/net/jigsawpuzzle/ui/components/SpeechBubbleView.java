package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A hint bubble pointing at a control. TODO(issue 7)
 */
public class SpeechBubbleView extends FrameLayout {

    public SpeechBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showBubble(int textRes, int widthDp, int heightDp, View anchor, int marginDp, int arrowSide, long showDelayMs, long hideDelayMs, boolean animate, boolean hideOnTouch, int backgroundRes) {
    }

    public void hideBubble(boolean animate, boolean notify) {
    }
}
