package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text label with a shimmer. TODO(issue 3)
 */
public class LabelView extends TextView {

    public LabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startShimmer(int repeatCount, int durationMs, int delayMs, int color) {
    }

    public void stopShimmer() {
    }
}
