/*
 * Exercises PuzzleRepository's history, finish records, saved-state deletion and coins. It then
 * creates a fresh repository from the same context to prove that all of it was persisted.
 */
package nf;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleBoardView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

@RunWith(RobolectricTestRunner.class)
public class PuzzleRepositoryTest {
    private static final String CUT = "assets/metaData/7x5.json";

    @Test
    public void historyRulesAndCoinsSurviveReload() {
        Context ctx = RuntimeEnvironment.getApplication();
        PuzzleRepository repo = PuzzleRepository.create(ctx, null);
        PuzzleConfig p1 = repo.getPuzzle("P1");
        String uuid = p1.getUuid();
        String p2 = repo.getPuzzle("P2").serialize();
        // Per the assertions below, the saves at 20 and 40 share one entry that ends at 40. The
        // save with true as the third argument is a separate entry listed first, and the P2 save
        // made with true as the last argument adds no entry.
        for (int progress : new int[]{20, 40}) repo.saveActiveHistory(PuzzleConfig.create(p1.serialize(), true, false, CUT, progress), false);
        repo.saveActiveHistory(PuzzleConfig.create(p1.serialize(), true, true, CUT, 10), false);
        repo.saveActiveHistory(PuzzleConfig.create(p2, true, false, CUT, 5), true);
        assertEquals(2, repo.getPuzzleHistory().size());
        assertEquals(10, repo.getPuzzleHistory().get(0).getProgress());
        assertEquals(40, repo.getPuzzleHistory().get(1).getProgress());

        repo.recordFinished(uuid, CUT, false, 90, 5, 2);
        repo.recordFinished(uuid, CUT, false, 80, 5, 1);
        // The folder is created so the assertion after deleteActiveHistory shows that the deletion
        // removes it from disk.
        File folder = new File(PuzzleBoardView.getSavedStateFolder(ctx, CUT, true, uuid));
        folder.mkdirs();
        repo.deleteActiveHistory(uuid, CUT, true, false, true);
        repo.addCoins(7);
        assertFalse(folder.exists());

        PuzzleRepository reloaded = PuzzleRepository.create(ctx, null);
        List<PuzzleItem> history = reloaded.getPuzzleHistory();
        assertEquals(2, history.size());
        assertEquals(80, history.get(0).getDuration());
        assertTrue(history.get(1).isFinished());
        assertFalse(reloaded.hasActiveHistory(uuid, CUT, false));
        // 17 is 5 + 5 from the two finishes plus the 7 added, and 3 stars is 2 + 1; the first
        // history entry holds the later finish's duration, 80.
        assertEquals(17, reloaded.getCoins());
        assertEquals(3, reloaded.getStars());
        final List<?>[] recent = new List<?>[1];
        reloaded.loadRecentPuzzles("x", 2, new ResultCallback() {
            public void onResult(Object result) { recent[0] = (List<?>) result; }
        });
        // loadRecentPuzzles answers through the main looper, so the looper is idled before the
        // result is read.
        shadowOf(getMainLooper()).idle();
        assertEquals(2, recent[0].size());
        assertEquals(uuid, ((PuzzleItem) recent[0].get(0)).getUuid());
        assertEquals(0, ((PuzzleItem) recent[0].get(1)).getProgress());
    }
}
