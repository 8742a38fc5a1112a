/*
 * Base for engine tests, run as a landscape 800 by 480 dp screen. prepare creates the repository
 * and writes preference values; gameIntent builds a play intent for a puzzle id and cut name; open
 * starts the play activity and waits until its loading view is gone. Touch helpers dispatch events
 * to the activity and advance the looper after each. Points given in board coordinates are turned
 * into window coordinates by onBoard before dispatch, and targetCentre gives a piece's target
 * centre in board coordinates.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.locks.LockSupport;

import lf.PrefsStore;
import nf.PuzzleRepository;
import of.PuzzlePiece;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayActivity;

/**
 * Starts play screens (tutorials and hints seen) and plays by touch; a dragged piece floats 20 dp
 * above and 10 dp left of the finger.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public abstract class EngineTestSupport {
    /**
     * Creates the repository before writing the settings. Each entry is "key=value", split on
     * spaces and then on "=", and the value is stored as a string.
     */
    static Context prepare() {
        Context context = RuntimeEnvironment.getApplication();
        PuzzleRepository.create(context, null);
        for (String setting : "isGameTutorialSeen=true isEdgeFilterHintSeen=true isPuzzlePreviewHintSeen=true isGameRotatingTutorialSeen=true allowBoardExtraHints=false extraRotatingHintCounter=3".split(" ")) {
            PrefsStore.getInstance(context).putValue(setting.split("=")[0], setting.split("=")[1]);
        }
        return context;
    }

    /**
     * A cut name such as "7x5" becomes "assets/metaData/7x5.json"; prepare runs first so every
     * test starts from the same settings.
     */
    static Intent gameIntent(String puzzleId, String cut, boolean rotation) {
        Context context = prepare();
        return PuzzleRepository.getInstance(context).getPuzzle(puzzleId).createGameIntent(context, "assets/metaData/" + cut + ".json", rotation);
    }

    static ActivityController<PuzzlePlayActivity> open(Intent intent) {
        ActivityController<PuzzlePlayActivity> controller = Robolectric.buildActivity(PuzzlePlayActivity.class, intent).setup();
        // Waits up to 500 steps of 20 ms, 10 s of looper time, while the loading view is visible,
        // then gives 100 ms more for the first layout and draw.
        for (int i = 0; i < 500 && controller.get().findViewById(R.id.loadingView).getVisibility() == View.VISIBLE; i++) step(20);
        step(100);
        return controller;
    }

    static PuzzlePlayActivity start(String puzzleId, String cut, boolean rotation) {
        return open(gameIntent(puzzleId, cut, rotation)).get();
    }

    /**
     * Real sleep is capped at 20 ms while the looper still advances the full time: step(3000)
     * sleeps 20 ms but moves the clock 3 s.
     */
    static void step(long ms) {
        LockSupport.parkNanos(Math.min(ms, 20) * 1000000L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void touch(Activity activity, int action, float[] at) {
        // Down time is 0 and event time is the current uptime; the step afterwards lets the view
        // process the event.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, at[0], at[1], 0));
        step(16);
    }

    static PuzzleBoardView board(Activity activity) {
        return activity.findViewById(R.id.puzzleBoardView);
    }

    static PuzzlePieceInventory inventory(Activity activity) {
        return activity.findViewById(R.id.pieceInventory);
    }

    /**
     * Adds the board's window position and the offsets, e.g. board at (100, 50), point (30, 40),
     * dx 5, dy 10 gives (135, 100).
     */
    static float[] onBoard(Activity activity, float[] point, float dx, float dy) {
        int[] at = new int[2];
        board(activity).getLocationInWindow(at);
        return new float[]{at[0] + point[0] + dx, at[1] + point[1] + dy};
    }

    static float[] targetCentre(PuzzlePiece piece, float dx, float dy) {
        Rect target = piece.getTargetArea();
        return new float[]{target.exactCenterX() + dx, target.exactCenterY() + dy};
    }

    /**
     * Scrolls the inventory to the piece and steps so its view is laid out, or findViewByPosition
     * would find nothing. The finger presses the view's centre and moves 30 px left to start the
     * drag. It then moves to the board point and lifts; with a null boardPoint it returns to the
     * press point and lifts there.
     */
    static void drag(Activity activity, PuzzlePiece piece, float[] boardPoint) {
        int position = inventory(activity).getAdapter().getItems().indexOf(piece);
        inventory(activity).scrollToPosition(position);
        step(16);
        View view = inventory(activity).getLayoutManager().findViewByPosition(position);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float[] end = {at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
        touch(activity, MotionEvent.ACTION_DOWN, end);
        touch(activity, MotionEvent.ACTION_MOVE, new float[]{end[0] - 30, end[1]});
        // One lift is 20 dp in pixels; the finger is placed half a lift right and one lift below
        // the wanted point. At density 2 that is 40 px, so the finger goes 20 px right and 40 px
        // down.
        float lift = 20 * activity.getResources().getDisplayMetrics().density;
        end = boardPoint != null ? onBoard(activity, boardPoint, lift / 2, lift) : end;
        touch(activity, MotionEvent.ACTION_MOVE, end);
        touch(activity, MotionEvent.ACTION_UP, end);
    }

    /**
     * No lift offset here: the finger presses at from and is released at to, both given in board
     * coordinates.
     */
    static void move(Activity activity, float[] from, float[] to) {
        touch(activity, MotionEvent.ACTION_DOWN, onBoard(activity, from, 0, 0));
        touch(activity, MotionEvent.ACTION_MOVE, onBoard(activity, to, 0, 0));
        touch(activity, MotionEvent.ACTION_UP, onBoard(activity, to, 0, 0));
    }
}
