package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The play screen's loading indicator. TODO(issue 5)
 */
public class LoadingView extends FrameLayout {

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startLoading() {
    }

    public void stopLoading() {
    }
}
