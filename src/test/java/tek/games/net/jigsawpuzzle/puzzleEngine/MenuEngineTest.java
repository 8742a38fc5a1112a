/*
 * Tests menu actions and board gestures on the play screen: scatter and sweep, auto-play to
 * completion, and the screen a recreated finished game moves to. Further tests cover the edge
 * filter with pinch zoom, panning and pan lock, and the board background tile with the ghost
 * image. pixel renders a view into a bitmap to read a colour. fingers builds two-pointer events
 * and pan a one-finger drag, both advancing the looper after dispatch.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import lf.AppUtils;
import lf.PrefsStore;
import of.PuzzlePiece;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayActivity;
import tek.games.net.jigsawpuzzle.ui.components.ZoomableLayout;
import vf.GameAction;

public class MenuEngineTest extends EngineTestSupport {

    /**
     * Draws the whole view into a new bitmap each call, so colours reflect the current state of
     * the drawing.
     */
    private static int pixel(View view, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    /**
     * Centre in board coordinates: the item's x, y plus half its bitmap size.
     */
    private static float[] centre(PuzzlePiece item) {
        return new float[]{item.x + item.getBitmap().getWidth() / 2f, item.y + item.getBitmap().getHeight() / 2f};
    }

    @Test
    public void sweepScatterAndAutoPlay() {
        ActivityController<PuzzlePlayActivity> controller = open(gameIntent("P1", "4x3", false));
        PuzzlePlayActivity activity = controller.get();
        PuzzleBoardView board = board(activity);
        // Scatter must move all 12 pieces of the 4x3 cut onto the board, each centred inside the
        // zoomable area.
        activity.onMenuAction(GameAction.SCATTER);
        assertTrue(inventory(activity).getAllItemsCount() == 0 && board.getItemCount() == 12);
        Rect area = ((ZoomableLayout) activity.findViewById(R.id.zoomableLayout)).getArea();
        for (int i = 0; i < 12; i++) {
            float[] centre = centre(board.getItem(i));
            assertTrue(area.contains((int) centre[0], (int) centre[1]));
        }
        // Piece 11 is moved onto its target so that it locks; the sweep must then send the other
        // 11 back to the inventory and keep only the locked one on the board.
        move(activity, centre(board.getItem(11)), targetCentre(board.getItem(11), 0, 0));
        activity.onMenuAction(GameAction.SWEEP);
        assertTrue(board.getItemCount() == 1 && board.getItem(0).locked && inventory(activity).getAllItemsCount() == 11);
        activity.onMenuAction(GameAction.AUTO_PLAY);
        // Waits up to 100 steps of 50 ms for completion, then 1 s so the completion panel can
        // appear.
        for (int i = 0; i < 100 && !board.isCompleted(); i++) step(50);
        step(1000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pnlCompletionViewHolder).getVisibility());
        // A finished game that is recreated must start the puzzle list screen.
        controller.recreate();
        step(300);
        assertEquals(PuzzleListActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Two pointers at y = 150, centred on x = 300 and span apart: span 220 puts them at x 190 and
     * 410. count is the number of pointers in the event, with pointer ids 0 and 1.
     */
    private static void fingers(Activity activity, int action, int count, float span) {
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = 300 - span / 2;
        at[1].x = 300 + span / 2;
        at[0].y = at[1].y = 150;
        activity.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, count, new int[]{0, 1}, at, 0, 1, 1, 0, 0, 0, 0));
        step(20);
    }

    private static Rect pan(Activity activity, ZoomableLayout zoom, float dx, float dy) {
        touch(activity, MotionEvent.ACTION_DOWN, new float[]{300, 200});
        touch(activity, MotionEvent.ACTION_MOVE, new float[]{300 + dx, 200 + dy});
        touch(activity, MotionEvent.ACTION_UP, new float[]{300 + dx, 200 + dy});
        return zoom.getArea();
    }

    @Test
    public void edgeFilterMagicZoomAndPanLock() {
        PuzzlePlayActivity activity = start("P1", "12x9", false);
        PuzzlePieceInventory inventory = inventory(activity);
        activity.findViewById(R.id.btnEdgeFilter).performClick();
        // The edge filter is expected to show 38 pieces, and the loop below requires each listed
        // piece to be an edge piece.
        assertEquals(38, inventory.getVisibleItemsCount());
        ZoomableLayout zoom = activity.findViewById(R.id.zoomableLayout);
        fingers(activity, MotionEvent.ACTION_DOWN, 1, 220);
        // OR-ing 0x100 puts 1 in the action-index bits, so the second pointer, index 1, is the one
        // going down or up.
        fingers(activity, MotionEvent.ACTION_POINTER_DOWN | 0x100, 2, 220);
        // Spans of 300, 365, 430, 495 and 560 spread the fingers from 220, which must zoom in
        // until the visible area is narrower than three quarters of the layout.
        for (int span = 300; span <= 560; span += 65) fingers(activity, MotionEvent.ACTION_MOVE, 2, span);
        fingers(activity, MotionEvent.ACTION_POINTER_UP | 0x100, 2, 560);
        fingers(activity, MotionEvent.ACTION_UP, 1, 560);
        Rect area = zoom.getArea();
        assertTrue(area.width() < zoom.getWidth() * 3 / 4);
        // Dragging by +200, +150 must move the visible area towards the top left, lowering both
        // its left and top.
        Rect panned = pan(activity, zoom, 200, 150);
        assertTrue(panned.left < area.left && panned.top < area.top);
        // After zooming and panning, the inventory must list only part of the 38: edge pieces
        // whose target centres lie inside the panned area.
        assertTrue(inventory.getVisibleItemsCount() > 0 && inventory.getVisibleItemsCount() < 38);
        for (PuzzlePiece piece : inventory.getAdapter().getItems()) {
            assertTrue(piece.edge && panned.contains(piece.getTargetArea().centerX(), piece.getTargetArea().centerY()));
        }
        // With pan lock on, a further drag must leave the area exactly as it was.
        zoom.setPanLockState(true);
        assertEquals(panned, pan(activity, zoom, -60, -40));
    }

    @Test
    public void themeAndGhostImage() {
        String tile = "assets/backgroundTiles/board_tile_9.jpg";
        // The tile path is stored before the game opens; the board's corner pixel must match the
        // same tile decoded by AppUtils.decodeBitmap.
        PrefsStore.getInstance(prepare()).putValue("board_background_image_path", tile);
        PuzzlePlayActivity activity = start("P1", "7x5", false);
        PuzzleBoardView board = board(activity);
        assertEquals(AppUtils.decodeBitmap(activity, tile, 8, Bitmap.Config.ARGB_8888).getPixel(1, 1), pixel(board, 1, 1));
        // After 2.5 s the preview must be off; the colour at the target area's centre is then
        // taken as the empty-board baseline.
        step(2500);
        assertFalse(board.isBackgroundPreviewOn());
        Rect area = board.getPuzzleTargetArea();
        int empty = pixel(board, area.centerX(), area.centerY());
        // The ghost image must turn the preview on and change that centre pixel.
        activity.onMenuAction(GameAction.GHOST_IMAGE);
        assertTrue(board.isBackgroundPreviewOn());
        assertNotEquals(empty, pixel(board, area.centerX(), area.centerY()));
    }
}
