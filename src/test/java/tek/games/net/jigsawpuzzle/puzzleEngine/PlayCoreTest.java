/*
 * Touch-driven play tests through the helpers of EngineTestSupport. In a 7x5 game, a piece dropped
 * near its target locks there, and a piece released over the inventory stays there. Two neighbours
 * dropped at the same offset join into an unlocked group, which locks when moved onto its target.
 * In a rotating 4x3 game every piece is placed and tapped until upright. The finished picture is
 * then compared with the preview, and coins, history and the cleared saved state are checked. The
 * last test checks PieceBuilder's cut directly through alpha coverage.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

import java.util.ArrayList;

import lf.PieceBuilder;
import nf.PuzzleRepository;
import of.PuzzlePiece;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayActivity;

public class PlayCoreTest extends EngineTestSupport {

    @Test
    public void newGameIsPlayableByTouch() {
        PuzzlePlayActivity activity = start("P1", "7x5", false);
        PuzzleBoardView board = board(activity);
        PuzzlePieceInventory inventory = inventory(activity);
        assertTrue(inventory.getAllItemsCount() == 35 && board.getItemCount() == 0);
        PuzzlePiece first = inventory.getAdapter().getItems().get(0);
        // Dropped 5 px right and 4 px up of the target centre; the piece must snap, i.e. lock with
        // x equal to its target's left.
        drag(activity, first, targetCentre(first, 5, -4));
        assertTrue(board.getItem(0).locked && board.getItem(0).getTargetArea().left == board.getItem(0).x);
        // A drag with no board point is released over the inventory; the counts 34 and 1 show the
        // piece did not move to the board.
        drag(activity, inventory.getAdapter().getItems().get(0), null);
        assertTrue(inventory.getAllItemsCount() == 34 && board.getItemCount() == 1);
        PuzzlePiece left = null;
        PuzzlePiece right = null;
        for (PuzzlePiece piece : inventory.getAdapter().getItems()) {
            // Ids 2 and 3 are taken unless first has id 0 or 1, in which case 0 and 1 are taken;
            // only inventory pieces are considered.
            if (piece.id == (first.id < 2 ? 2 : 0)) left = piece;
            if (piece.id == (first.id < 2 ? 3 : 1)) right = piece;
        }
        // Both pieces are dropped 60 px right and 50 px down of their own targets, keeping their
        // relative position, and must join into one unlocked group of two.
        drag(activity, right, targetCentre(right, 60, 50));
        drag(activity, left, targetCentre(left, 60, 50));
        PuzzlePiece group = board.getItem(board.getItemCount() - 1);
        assertTrue(group.getPieces().size() == 2 && !group.locked);
        // Moving from the offset point back onto left's target shifts the group by -60, -50, which
        // must lock it and leave every board item locked.
        move(activity, targetCentre(left, 60, 50), targetCentre(left, 0, 0));
        assertTrue(board.containsItem(left) && board.areAllItemsLocked());
    }

    @Test
    public void placingAndTurningEveryPieceCompletesWithTheWholePicture() {
        PuzzlePlayActivity activity = start("P1", "4x3", true);
        int coins = PuzzleRepository.getInstance(activity).getCoins();
        PuzzleBoardView board = board(activity);
        int turned = 0;
        while (inventory(activity).getAllItemsCount() > 0) {
            PuzzlePiece piece = inventory(activity).getAdapter().getItems().get(0);
            drag(activity, piece, targetCentre(piece, 0, 0));
            // Each tap, a down and up at the same point, is expected to turn the placed piece; a
            // rotated piece must never be locked. The loop ends at rotation 0, or when 40 taps
            // have been used across all pieces.
            for (float[] at = onBoard(activity, targetCentre(piece, 0, 0), 0, 0); piece.rotation != 0 && turned < 40; turned++) {
                assertFalse(piece.locked);
                touch(activity, MotionEvent.ACTION_DOWN, at);
                touch(activity, MotionEvent.ACTION_UP, at);
            }
            assertTrue(piece.locked);
        }
        // At least one tap must have happened, so some piece started turned and the rotation path
        // was exercised.
        assertTrue(turned > 0);
        step(3000);
        assertTrue(board.getItemCount() == 1 && board.isCompleted());
        Bitmap result = board.getItem(0).getBitmap();
        Bitmap picture = board.getPreviewBitmap(1);
        Rect at = board.getPuzzleTargetArea();
        // Shifting the picture area by the merged item's target origin maps picture coordinates
        // into the result bitmap.
        at.offset(-board.getItem(0).getTargetArea().left, -board.getItem(0).getTargetArea().top);
        // Samples every 7th pixel with a 6 px margin; the summed red and blue difference must stay
        // under 12.
        for (int x = 6; x < picture.getWidth() - 6; x += 7) {
            for (int y = 6; y < picture.getHeight() - 6; y += 7) {
                int a = result.getPixel(x + at.left, y + at.top);
                int b = picture.getPixel(x, y);
                assertTrue(Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.blue(a) - Color.blue(b)) < 12);
            }
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pnlCompletionViewHolder).getVisibility());
        // Finishing must add 12 coins, mark the history entry finished and delete the saved state
        // for this cut, rotation and puzzle uuid.
        assertEquals(coins + 12, PuzzleRepository.getInstance(activity).getCoins());
        assertTrue(PuzzleRepository.getInstance(activity).getPuzzleHistory().get(0).isFinished());
        assertFalse(PuzzlePlayActivity.hasSavedState(activity, "assets/metaData/4x3.json", true, "bundled/sunrise.v1"));
    }

    @Test
    public void cutPiecesInterlockAndEdgesAreFlat() {
        // A 400 by 300 frame with the picture inside 40..360 by 30..270; cover sums, per frame
        // pixel, the alpha of every piece bitmap placed at its target.
        Rect inner = new Rect(40, 30, 360, 270);
        ArrayList<PuzzlePiece> pieces = PieceBuilder.buildPieces(prepare(), "assets/metaData/4x3.json", "assets/puzzles/sunrise.jpg", new Rect(0, 0, 400, 300), inner, true, false);
        int[] cover = new int[400 * 300];
        for (PuzzlePiece piece : pieces) {
            Rect target = piece.getTargetArea();
            // i walks the target row by row: column i % width, row i / width, which indexes both
            // the frame and the piece bitmap.
            for (int i = 0; i < target.width() * target.height(); i++) {
                cover[(target.top + i / target.width()) * 400 + target.left + i % target.width()] += Color.alpha(piece.getBitmap().getPixel(i % target.width(), i / target.width()));
            }
        }
        for (int i = 0; i < cover.length; i++) {
            // inside leaves out the inner rect's left column and top row, which may hold any
            // value. Inside pixels need a total alpha between 190 and 340, close to one opaque
            // piece (255); two overlapping opaque pieces would give 510. Pixels outside the inner
            // rect must stay 0, so no piece sticks out past the border.
            boolean inside = inner.contains(i % 400, i / 400) && i % 400 > inner.left && i / 400 > inner.top;
            assertTrue(inside ? cover[i] > 190 && cover[i] < 340 : cover[i] == 0 || inner.contains(i % 400, i / 400));
        }
        Rect target = pieces.get(1).getTargetArea();
        // The point 70 px right and 40 px down of the inner origin, shifted into piece 1's bitmap
        // by subtracting its target origin, must be at least partly opaque.
        assertTrue(Color.alpha(pieces.get(1).getBitmap().getPixel(inner.left + 70 - target.left, inner.top + 40 - target.top)) > 0);
    }
}
