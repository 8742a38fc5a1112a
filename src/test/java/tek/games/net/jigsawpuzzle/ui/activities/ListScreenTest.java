/*
 * Tests the puzzle list screen under Robolectric against a game server started for each test from
 * stubs/gameserver. setUp stores the server's catalog URL in preferences, recreates the repository
 * and loads the remote catalog, stepping until its callback sets a flag; tearDown stops the
 * server. The tests expect five entries, the last two, at positions 3 and 4, coming from the
 * server. openDialog taps a cell until the new-game dialog shows, and started polls for the intent
 * the dialog's buttons launch.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tek.games.net.jigsawpuzzle.ui.activities.ScreenTestSupport.findText;
import static tek.games.net.jigsawpuzzle.ui.activities.ScreenTestSupport.step;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import lf.AppUtils;
import lf.DeepLinkHandler;
import lf.PrefsStore;
import nf.PuzzleRepository;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleBoardView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {
    private Application app;
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new GameServer(0, new File("stubs/gameserver"));
        PrefsStore.getInstance(app).putString("gameServerUrl", server.getCatalogUrl());
        // A one-element array lets the anonymous callback set a flag that this method polls, since
        // a local boolean can't be assigned from the inner class.
        final boolean[] done = {false};
        PuzzleRepository.create(app, null).loadRemote(new ResultCallback() {
            @Override
            public void onResult(Object result) {
                done[0] = true;
            }
        }, null);
        // Stops after 200 steps even if the callback never ran; setUp itself doesn't fail then.
        for (int i = 0; i < 200 && !done[0]; i++) step();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Each call builds a new activity, so the tests start another after each launch.
     */
    private PuzzleListActivity start() {
        PuzzleListActivity activity = Robolectric.buildActivity(PuzzleListActivity.class, new Intent(app, PuzzleListActivity.class)).setup().get();
        step();
        return activity;
    }

    private static View cell(PuzzleListActivity activity, int position) {
        // findViewHolderForAdapterPosition returns null for a position with no bound holder, and
        // reading itemView then throws.
        return ((RecyclerView) activity.findViewById(R.id.puzzleList)).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Taps the cell until the new-game dialog shows (its helper is made off the UI thread); the
     * dialog, the root layout's last child.
     */
    private static View openDialog(PuzzleListActivity activity, int position) {
        ViewGroup root = activity.getRootLayout();
        for (int i = 0; i < 100 && root.findViewWithTag("Positive") == null; i++) {
            // A negative position taps nothing and only steps, for a dialog that a deep link
            // opens.
            if (position >= 0) cell(activity, position).performClick();
            step();
        }
        return root.getChildAt(root.getChildCount() - 1);
    }

    private static Intent started(PuzzleListActivity activity) {
        Intent intent = null;
        // Up to 200 steps; returns null if nothing was started.
        for (int i = 0; i < 200 && intent == null; i++) {
            step();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    @Test
    public void listsBundledAndServerPuzzlesWithThumbnails() {
        PuzzleListActivity activity = start();
        ImageView serverThumbnail = cell(activity, 3).findViewById(R.id.imgPuzzleThumbnail);
        // The server thumbnail arrives later than the cell, so the test steps until a drawable is
        // set.
        for (int i = 0; i < 200 && serverThumbnail.getDrawable() == null; i++) step();
        assertNotNull(serverThumbnail.getDrawable());
        String[] titles = {"Sunrise", "Mountain", "Mystery garden", "Lighthouse", "Meadow"};
        assertEquals(titles.length, ((RecyclerView) activity.findViewById(R.id.puzzleList)).getAdapter().getItemCount());
        // The title doubles as the failure message, naming the missing entry.
        for (int i = 0; i < titles.length; i++) assertNotNull(titles[i], findText(cell(activity, i), titles[i]));
    }

    @Test
    public void startsABundledPuzzleAndDownloadsAServerOneFirst() {
        PuzzleListActivity activity = start();
        View root = openDialog(activity, 0);
        assertNotNull(findText(root, "Sunrise"));
        // Tapping 4x3 and then 7x5 leaves 7x5 chosen; the default of true below means the check
        // passes only if rotationEnabled is present and false.
        root.findViewWithTag("assets/metaData/4x3.json").performClick();
        root.findViewWithTag("assets/metaData/7x5.json").performClick();
        root.findViewWithTag("Positive").performClick();
        Intent game = started(activity);
        assertEquals(PuzzlePlayActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("assets/metaData/7x5.json", game.getStringExtra("metaDataPath"));
        assertFalse(game.getBooleanExtra("rotationEnabled", true));
        assertEquals("bundled/sunrise.v1", game.getStringExtra("puzzleUUID"));
        assertEquals("assets/puzzles/sunrise.jpg", game.getStringExtra("puzzleImagePath"));
        assertTrue(game.getIntExtra("puzzleCoinAward", 0) > 0);

        activity = start();
        // On Positive, the server puzzle at position 3 is downloaded as S1.jpg, and the game gets
        // that file's path instead of an asset path.
        File image = new File(AppUtils.getDownloadDirectory(app), "S1.jpg");
        assertFalse(image.exists());
        openDialog(activity, 3).findViewWithTag("Positive").performClick();
        assertEquals(image.getPath(), started(activity).getStringExtra("puzzleImagePath"));
        assertTrue(image.isFile());

        // With the server down, the download for position 4 must fail: the failure text shows in
        // the dialog, the dialog stays attached, and no activity starts.
        server.stop();
        activity = start();
        root = openDialog(activity, 4);
        root.findViewWithTag("Positive").performClick();
        String failed = app.getString(R.string.new_game_download_failed);
        for (int i = 0; i < 200 && findText(root, failed) == null; i++) step();
        assertNotNull(findText(root, failed));
        assertNotNull(root.getParent());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void continuesSavedProgressOrStartsOver() throws Exception {
        // An empty puzzleBoard.tmp in the saved-state folder of the 7x5, non-rotating sunrise game
        // makes the dialog offer to continue. Continuing keeps the file and sets fromHistory;
        // starting over clears fromHistory and deletes the file. Each default is the opposite of
        // what is expected, so a missing extra fails.
        File state = new File(PuzzleBoardView.getSavedStateFolder(app, "assets/metaData/7x5.json", false, "bundled/sunrise.v1"), "puzzleBoard.tmp");
        state.getParentFile().mkdirs();
        assertTrue(state.createNewFile());
        PuzzleListActivity activity = start();
        View root = openDialog(activity, 0);
        assertNotNull(findText(root, app.getString(R.string.continue_game)));
        root.findViewWithTag("Positive").performClick();
        assertTrue(started(activity).getBooleanExtra("fromHistory", false));
        assertTrue(state.exists());

        activity = start();
        root = openDialog(activity, 0);
        assertNotNull(findText(root, app.getString(R.string.start_over)));
        root.findViewWithTag("Negative").performClick();
        assertFalse(started(activity).getBooleanExtra("fromHistory", true));
        assertFalse(state.exists());
    }

    @Test
    public void shareLinkOpensItsPuzzleAndTheHistoryButtonTheHistory() {
        // A share link with pid=P2, opened before start, makes the list open P2's dialog with no
        // tap, hence position -1.
        DeepLinkHandler.open("share", Uri.parse("https://links.example/share?pid=P2"));
        PuzzleListActivity activity = start();
        assertNotNull(findText(openDialog(activity, -1), "Mountain"));

        activity.findViewById(R.id.btnHistory).performClick();
        assertEquals(PuzzleHistoryActivity_ND.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
