package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The tutorial overlay. TODO(issue 7)
 */
public class PuzzleTutorialView extends FrameLayout {

    public PuzzleTutorialView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchPassThrough(boolean passThrough) {
    }

    public void setPuzzleAreaFrame(Rect area) {
    }

    public void showTutorial(boolean full, boolean rotating, boolean zoomHint, TutorialListener listener) {
    }

    public void showDraggingTutorial(TutorialListener listener) {
    }

    public void showRotationTutorial(TutorialListener listener) {
    }

    public void showZoomTutorial(TutorialListener listener) {
    }

    public void showOptionMenuTutorial(TutorialListener listener) {
    }

    public void showEdgeFilterTutorial(TutorialListener listener) {
    }

    public void showExtraMenuTutorial(TutorialListener listener) {
    }

    public interface TutorialListener {
        void onCompleted();

        void onSkipped();
    }
}
