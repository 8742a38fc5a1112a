/*
 * Full-size overlay with a centred spinner that starts hidden and is shown and hidden by
 * startLoading and stopLoading.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import tek.games.net.jigsawpuzzle.R;

/**
 * The play screen's loading indicator: a spinner over the background while the pieces are cut.
 */
public class LoadingView extends FrameLayout {

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.color.colorBackground);
        // Clickable so that taps land on the overlay instead of the views beneath it while
        // loading.
        setClickable(true);
        addView(new ProgressBar(context), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setVisibility(GONE);
    }

    public void startLoading() {
        setVisibility(VISIBLE);
    }

    public void stopLoading() {
        setVisibility(GONE);
    }
}
