package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * The strip of recent puzzles shown after a finished game. TODO(issue 5)
 */
public class NextPuzzleToPlayView extends FrameLayout {

    public NextPuzzleToPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show(long delayMs, ArrayList puzzles, boolean animate, long hideAfterMs, boolean showTitle, boolean showClose) {
    }

    public void release() {
    }
}
