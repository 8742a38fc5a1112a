package jf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;

import tek.games.net.jigsawpuzzle.R;

/**
 * The splash screen's animation: the background fades in and the puzzle piece swings to and fro,
 * in frames posted to the UI thread (25 a second) while the piece is on screen.
 */
public class StartupScreen {
    private static final long FRAME_MS = 40;

    public static void setup(Activity activity) {
        final View background = activity.findViewById(R.id.imgBackground);
        final View piece = activity.findViewById(R.id.imgPuzzlePiece);
        if (background == null || piece == null) return;
        final long start = SystemClock.uptimeMillis();
        piece.post(new Runnable() {
            @Override
            public void run() {
                if (!piece.isAttachedToWindow()) return;
                long elapsed = SystemClock.uptimeMillis() - start;
                background.setAlpha(Math.min(1f, 0.3f + elapsed / 1000f));
                piece.setRotation((float) (12 * Math.sin(elapsed * Math.PI / 700)));
                piece.postDelayed(this, FRAME_MS);
            }
        });
    }
}
