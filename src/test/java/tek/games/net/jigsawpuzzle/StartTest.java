/*
 * Startup and history smoke tests. The first checks that the intro screen shows loading text and
 * starts a templated game, and that this game's board and inventory together hold 35 pieces once
 * loading ends. The second records one finished game and expects the history count label to show
 * the single-item string.
 */
package tek.games.net.jigsawpuzzle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import nf.PuzzleRepository;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleBoardView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePieceInventory;
import tek.games.net.jigsawpuzzle.ui.activities.IntroLoadingActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleHistoryActivity_ND;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Each step advances the main looper 100 ms and sleeps 10 ms of real time so that work on
     * other threads can post its results.
     */
    private static void idle(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    @Test
    public void splashThenTemplatedGameShowsPieces() throws Exception {
        IntroLoadingActivity intro = Robolectric.buildActivity(IntroLoadingActivity.class).setup().get();
        assertTrue(((TextView) intro.findViewById(R.id.lblPleaseWait)).getText().toString().startsWith("Loading"));
        ShadowActivity shadow = shadowOf(intro);
        // Polls up to 100 steps until the intro screen has started another screen.
        for (int i = 0; i < 100 && shadow.peekNextStartedActivity() == null; i++) idle(1);
        Intent game = shadow.getNextStartedActivity();
        // The extra defaults to false, so a game intent without the flag fails here.
        assertTrue(game.getBooleanExtra("templatedPuzzle", false));
        PuzzlePlayActivity play = Robolectric.buildActivity(PuzzlePlayActivity.class, game).setup().get();
        PuzzleBoardView board = play.findViewById(R.id.puzzleBoardView);
        PuzzlePieceInventory inventory = play.findViewById(R.id.pieceInventory);
        // Board and inventory counts are summed because pieces may start in either; the loop waits
        // up to 100 steps until any piece appears.
        for (int i = 0; i < 100 && board.getItemInnerCount() + inventory.getAllInnerItemsCount() == 0; i++) idle(1);
        assertEquals(35, board.getItemInnerCount() + inventory.getAllInnerItemsCount());
    }

    @Test
    public void historyShowsItsCount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A fresh repository with one finished record of the first puzzle, so the history is
        // expected to show its single-item label.
        PuzzleRepository repo = PuzzleRepository.create(app, null);
        repo.recordFinished(repo.getPuzzles().get(0).getUuid(), "assets/metaData/7x5.json", false, 60, 0, 0);
        PuzzleHistoryActivity_ND history = Robolectric.buildActivity(PuzzleHistoryActivity_ND.class).setup().get();
        idle(10);
        assertEquals(app.getString(R.string.puzzle_history_single), ((TextView) history.findViewById(R.id.txtHistoryItemsCount)).getText().toString());
    }
}
