/*
 * Tests play-screen hints and the tutorial under Robolectric in an 800 by 480 dp landscape window,
 * using PlayMenuTest's start, step, find, click and menu. start writes the preferences that turn
 * on the hint under test. dragPiece drags the first inventory piece to the board, and hints are
 * expected to appear in turn after successive drags.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.*;
import static tek.games.net.jigsawpuzzle.ui.activities.PlayMenuTest.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import lf.PrefsStore;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePieceInventory;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class PlayHintsTest {

    static void dragPiece(PuzzlePlayActivity activity) {
        // The drag goes down 20 px inside the piece's top-left, moves 30 px left, moves twice to
        // window point (150, 150) and lifts there. Path and action rows pair by index, and each
        // event is followed by a 16 ms step.
        View piece = ((PuzzlePieceInventory) activity.findViewById(R.id.pieceInventory)).getChildAt(0);
        int[] at = new int[2];
        piece.getLocationInWindow(at);
        float[][] path = {{at[0] + 20, at[1] + 20}, {at[0] - 10, at[1] + 20}, {150, 150}, {150, 150}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), actions[i], path[i][0], path[i][1], 0);
            activity.dispatchTouchEvent(event);
            step(16);
        }
    }

    @Test
    public void firstGameWithStepByStepTutorialShowsTheDraggingStep() {
        // With the step-by-step tutorial on and unseen, OK hides the dragging step and stores
        // gameDraggingTutorialSeen. Reopened from the menu, Next walks three steps before Skip on
        // the last.
        PuzzlePlayActivity activity = start("P1", "enableStepByStepTutorial", "true", "isGameTutorialSeen", "false");
        View tutorial = activity.findViewById(R.id.puzzleTutorialView);
        assertNotNull(find(tutorial, activity.getString(R.string.tutorial_dragging)));
        assertFalse(tutorial.isClickable());
        click(activity, R.string.ok_with_space);
        assertEquals(View.GONE, tutorial.getVisibility());
        assertEquals("true", PrefsStore.getInstance(activity).getString("gameDraggingTutorialSeen", ""));
        menu(activity, R.id.btnHomeMenu, R.string.menu_tutorial);
        for (int step : new int[]{R.string.tutorial_dragging, R.string.tutorial_options, R.string.edge_filter_hint}) {
            assertNotNull(find(tutorial, activity.getString(step)));
            click(activity, R.string.next_page);
        }
        assertNotNull(find(tutorial, activity.getString(R.string.tutorial_extra)));
        click(activity, R.string.skip);
        assertEquals(View.GONE, tutorial.getVisibility());
    }

    @Test
    public void edgeFilterBubbleThenGhostImageBubbleThenLocationHintsCountDownAsThresholdsAllow() {
        PuzzlePlayActivity activity = start("P1", "allowBoardExtraHints", "true", "isEdgeFilterHintSeen", "false", "appUsageCounter", "1",
                "availablePieceLocationHints", "3");
        View bubble = activity.findViewById(R.id.speechBubbleBoardView);
        dragPiece(activity);
        step(600);
        assertNotNull(find(bubble, activity.getString(R.string.edge_filter_hint)));
        dragPiece(activity);
        step(600);
        assertNotNull(find(bubble, activity.getString(R.string.show_ghost_image)));
        dragPiece(activity);
        // Each accepted hint is expected to lower availablePieceLocationHints by one. The loop
        // runs for 3 and 2, leaving "1", after which the next drag shows no question.
        for (int hints = 3; hints > 1; hints--) {
            assertNotNull(find(activity, activity.getString(R.string.piece_hint_question, hints)));
            click(activity, "Positive");
            step(1000);
            assertEquals(String.valueOf(hints - 1), PrefsStore.getInstance(activity).getString("availablePieceLocationHints", ""));
            dragPiece(activity);
        }
        assertNull(find(activity, "Positive"));
    }

    @Test
    public void edgeFilterCombinesWithTheAreaFilter() {
        PuzzlePlayActivity activity = start("P1");
        PuzzlePieceInventory inventory = activity.findViewById(R.id.pieceInventory);
        activity.findViewById(R.id.btnEdgeFilter).performClick();
        // A 4x3 cut has 12 pieces, 10 of them on the edge (2 times 4 plus 2 times 3, less 4
        // corners). The edge filter therefore shows 10 pieces, alone or together with the sweep's
        // bounding-box filter.
        assertEquals(10, inventory.getVisibleItemsCount());
        menu(activity, R.id.btnOptionsMenu, R.string.menu_scatter);
        menu(activity, R.id.btnOptionsMenu, R.string.menu_sweep);
        assertTrue(inventory.hasBoundingBoxFilter() && inventory.isEdgeFilterOn());
        assertEquals(10, inventory.getVisibleItemsCount());
        activity.findViewById(R.id.btnEdgeFilter).performClick();
        assertEquals(12, inventory.getVisibleItemsCount());
    }
}
