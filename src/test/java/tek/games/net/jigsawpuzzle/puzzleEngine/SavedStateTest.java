/*
 * Tests saving and restoring games in progress. A game that is left and reopened keeps its locked
 * and loose pieces and its inventory count, and play time carries across a resume to the finish.
 * Templated seed records open as a game in progress, and bad records are repaired so that each of
 * the 35 pieces appears exactly once. openWith writes board and inventory record files into the
 * saved-state folder before the screen opens. settle waits for the pending save so that moves are
 * stored one at a time.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import lf.AppUtils;
import nf.PuzzleItem;
import nf.PuzzleRepository;
import of.PuzzlePiece;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayActivity;
import vf.GameAction;

public class SavedStateTest extends EngineTestSupport {
    /**
     * Cut and uuid identify the saved state and history entry; gameIntent("P1", "7x5", false) is
     * expected to point at them.
     */
    private static final String CUT = "assets/metaData/7x5.json";
    private static final String UUID = "bundled/sunrise.v1";

    @Test
    public void leftGameComesBackAsItWas() {
        ActivityController<PuzzlePlayActivity> controller = open(gameIntent("P1", "7x5", false));
        PuzzlePlayActivity activity = controller.get();
        PuzzlePiece first = inventory(activity).getAdapter().getItems().get(0);
        drag(activity, first, targetCentre(first, 0, 0));
        settle(activity);
        PuzzlePiece other = inventory(activity).getAdapter().getItems().get(0);
        // 70 px off its target towards the board's middle, so that the drop stays on the board
        drag(activity, other, targetCentre(other, 0, other.getTargetArea().centerY() < board(activity).getHeight() / 2 ? 70 : -70));
        settle(activity);
        // Rounded so it can be compared with the restored item's x.
        int x = Math.round(other.x);
        // Closing the screen is expected to save; the loop then waits up to 100 steps of 20 ms for
        // the history entry to become active.
        controller.pause().stop().destroy();
        PuzzleRepository repository = PuzzleRepository.getInstance(activity);
        for (int i = 0; i < 100 && !repository.hasActiveHistory(UUID, CUT, false); i++) step(20);
        int progress = repository.getPuzzleHistory().get(0).getProgress();
        // One of 35 pieces locked gives a progress of at least 1 but short of 100.
        assertTrue(progress >= 1 && progress < 100);
        activity = start("P1", "7x5", false);
        PuzzleBoardView board = board(activity);
        // The restored board lists the locked item first and the loose one second, at the same x;
        // the inventory holds 35 - 2 = 33.
        assertTrue(board.getItemCount() == 2 && board.getItem(0).locked && board.getItem(0).contains(first));
        assertTrue(!board.getItem(1).locked && board.getItem(1).contains(other) && board.getItem(1).x == x);
        assertEquals(33, inventory(activity).getAllItemsCount());
    }

    @Test
    public void playTimeCarriesOverAResumeToTheFinish() {
        ActivityController<PuzzlePlayActivity> controller = open(gameIntent("P1", "4x3", false));
        PuzzlePlayActivity activity = controller.get();
        // Advances the looper 20 000 ms before the first move; the saved duration must then be at
        // least 20.
        step(20000);
        PuzzlePiece first = inventory(activity).getAdapter().getItems().get(0);
        drag(activity, first, targetCentre(first, 0, 0));
        settle(activity);
        controller.pause().stop().destroy();
        step(200);
        assertTrue(PuzzleRepository.getInstance(activity).getPuzzleHistory().get(0).getDuration() >= 20);
        activity = start("P1", "4x3", false);
        // After the resume, auto-play finishes the game, and the finished duration must still
        // include the earlier 20.
        activity.onMenuAction(GameAction.AUTO_PLAY);
        for (int i = 0; i < 100 && !board(activity).isCompleted(); i++) step(50);
        step(1000);
        PuzzleItem finished = PuzzleRepository.getInstance(activity).getPuzzleHistory().get(0);
        assertTrue(finished.isFinished() && finished.getDuration() >= 20);
    }

    /**
     * Waits for the save a move started, so that the next move's save isn't dropped as an overlap.
     */
    private static void settle(PuzzlePlayActivity activity) {
        // Waits up to 250 steps of 20 ms, 5 s of looper time, while the board or inventory still
        // reports an unsaved state.
        for (int i = 0; i < 250 && (board(activity).hasUnsavedState() || inventory(activity).hasUnsavedState()); i++) step(20);
    }

    private static PuzzlePlayActivity openWith(String boardJson, String inventoryJson, Intent intent) throws Exception {
        // The folder depends on prepare's context, the cut, rotation false and the uuid; the two
        // .tmp files are what the play screen loads.
        String folder = PuzzleBoardView.getSavedStateFolder(prepare(), CUT, false, UUID);
        PuzzlePiece.writeRecords(folder + "/puzzleBoard.tmp", new JSONArray(boardJson));
        PuzzlePiece.writeRecords(folder + "/puzzleInventory.tmp", new JSONArray(inventoryJson));
        return open(intent).get();
    }

    @Test
    public void templatedSeedOpensAsGameInProgress() throws Exception {
        Context context = prepare();
        PuzzlePlayActivity activity = openWith(AppUtils.readText(context, "assets/templatedData/board7x5.json"), AppUtils.readText(context, "assets/templatedData/inventory7x5.json"),
                gameIntent("P1", "7x5", false).putExtra("templatedPuzzle", true).putExtra("fromHistory", true));
        PuzzleBoardView board = board(activity);
        // The seed is expected to give 2 board items holding 13 pieces, the first one locked, and
        // 22 in the inventory: 13 + 22 = 35.
        assertTrue(board.getItemCount() == 2 && board.getItemInnerCount() == 13 && board.getItem(0).locked);
        assertEquals(22, inventory(activity).getAllItemsCount());
    }

    @Test
    public void badSavedStateIsRepairedOnLoad() throws Exception {
        JSONArray ids = new JSONArray();
        // The inventory record lists ids 6..34, and the board repeats id 3 and lists 4. Ids 0, 1,
        // 2 and 5 appear nowhere, and the second item sits at y 5000, below the board.
        for (int id = 6; id < 35; id++) ids.put(id);
        PuzzlePlayActivity activity = openWith("[{\"p\":[3],\"x\":10,\"y\":10},{\"p\":[3,4],\"x\":20,\"y\":5000}]", "[{\"p\":" + ids + "}]", gameIntent("P1", "7x5", false));
        int[] places = new int[35];
        for (int i = 0; i < board(activity).getItemCount(); i++) {
            for (PuzzlePiece piece : board(activity).getItem(i).getPieces()) places[piece.id]++;
        }
        for (Object piece : inventory(activity).getItems()) places[((PuzzlePiece) piece).id]++;
        // After loading, every id from 0 to 34 must occur exactly once across board items and
        // inventory.
        for (int count : places) assertEquals(1, count);
        // The off-board item must be moved back within the board's height.
        assertTrue(board(activity).getItem(1).y < board(activity).getHeight());
    }
}
