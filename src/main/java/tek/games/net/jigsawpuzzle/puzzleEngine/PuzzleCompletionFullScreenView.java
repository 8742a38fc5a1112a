package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * The completion screen: the final picture, piece count, time, coins and stars. TODO(issue 5)
 */
public class PuzzleCompletionFullScreenView extends FrameLayout {

    public PuzzleCompletionFullScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show(boolean isAutoSolve, long delayMs, String puzzleUuid, String metaDataPath, String imagePath, Bitmap finalBitmap, int coins, int stars, long durationSec, int pieceCount, boolean rotation, CompletionListener listener) {
    }

    public void hideCompletion(long durationMs, boolean isAutoSolve, ResultCallback callback) {
    }

    public boolean isCompletionShown() {
        return false;
    }

    public void handleEvent(String event) {
    }

    public void stopAnimations(String reason) {
    }

    public void release() {
    }

    public interface CompletionListener {
        void onShown();

        void onFinished();

        void onFullScreen();
    }
}
