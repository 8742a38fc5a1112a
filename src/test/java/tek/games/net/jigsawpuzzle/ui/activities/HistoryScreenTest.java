/*
 * Drives the puzzle history screen under Robolectric. Each test seeds entries through the
 * repository, builds the activity and advances the main looper. It then checks the count label,
 * the grid cells and paging, or the intent or toast that follows a tap. Entries must exist before
 * start, so a test that adds more calls start again for a new activity. choose runs the flow
 * shared by the new-game, save and share tests: a first-cell button opens a dialog, and the
 * dialog's tagged button acts.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tek.games.net.jigsawpuzzle.ui.activities.ScreenTestSupport.findText;
import static tek.games.net.jigsawpuzzle.ui.activities.ScreenTestSupport.step;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gameserver.GameServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

import lf.AppUtils;
import nf.PuzzleConfig;
import nf.PuzzleRepository;
import tek.games.net.jigsawpuzzle.R;

@RunWith(RobolectricTestRunner.class)
public class HistoryScreenTest {
    /**
     * Entries with this cut are expected to read "35 pieces", 7 times 5, against 108 for the 12x9
     * cut.
     */
    private static final String CUT = "assets/metaData/7x5.json";
    private Application app;
    private ActivityController<PuzzleHistoryActivity_ND> controller;
    private PuzzleHistoryActivity_ND activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Created before any test adds entries, since add and recordFinished reach the repository
        // through getInstance.
        PuzzleRepository.create(app, null);
    }

    /**
     * The uuid is the id prefixed with "u/", which is why recordFinished and the game intent use
     * "u/P2".
     */
    private static void add(String id, String image, String cut, boolean rotation) throws Exception {
        JSONObject json = new JSONObject().put("id", id).put("uuid", "u/" + id).put("title", id).put("image", image);
        PuzzleRepository.getInstance().saveActiveHistory(PuzzleConfig.create(json.toString(), true, rotation, cut, 40), false);
    }

    /**
     * setup() runs create, start and resume; the 300 ms idle then lets posted work fill the grid
     * before any assertion.
     */
    private void start() {
        controller = Robolectric.buildActivity(PuzzleHistoryActivity_ND.class, new Intent(app, PuzzleHistoryActivity_ND.class)).setup();
        activity = controller.get();
        idle(300);
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        step();
    }

    private RecyclerView grid() {
        return activity.findViewById(R.id.puzzleHistoryList);
    }

    private String count() {
        return ((TextView) activity.findViewById(R.id.txtHistoryItemsCount)).getText().toString();
    }

    /**
     * Taps a button of the first cell until the dialog shows, then the dialog's button of the tag;
     * the next started activity, or null after a message.
     */
    private Intent choose(int cellButton, String tag) {
        // The dialog may show only after the tap's follow-up work runs, so the button is tapped
        // and stepped up to 100 times; if the tag never appears, the lookup below returns null and
        // the test fails there.
        for (int i = 0; i < 100 && activity.getRootLayout().findViewWithTag(tag) == null; i++) {
            grid().findViewHolderForAdapterPosition(0).itemView.findViewById(cellButton).performClick();
            step();
        }
        activity.getRootLayout().findViewWithTag(tag).performClick();
        Intent started = null;
        // Polls in 20 ms steps, up to 300 times (6 s of looper time), until an activity starts or
        // any toast shows; the save test ends on its toast and so gets null back.
        for (int i = 0; i < 300 && started == null && ShadowToast.getTextOfLatestToast() == null; i++) {
            idle(20);
            started = shadowOf(activity).getNextStartedActivity();
        }
        return started;
    }

    /**
     * Empty history shows the no-history label. Of the three seeded entries, P2 is also recorded
     * finished under its "u/P2" uuid, and its 12x9 cut with rotation reads "108 pieces, rotating".
     */
    @Test
    public void showsTheNoHistoryLabelOrTheEntriesWithTheirCount() throws Exception {
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtNoHistoryFound).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pnlContentHolder).getVisibility());

        add("P1", "assets/puzzles/sunrise.jpg", CUT, false);
        add("P2", "assets/puzzles/mountain.jpg", "assets/metaData/12x9.json", true);
        PuzzleRepository.getInstance().recordFinished("u/P2", "assets/metaData/12x9.json", true, 100, 5, 1);
        add("P3", "assets/puzzles/garden.jpg", CUT, false);
        start();
        assertEquals("3 puzzles played", count());
        assertEquals(3, grid().getChildCount());
        assertNotNull(findText(grid(), "35 pieces, not rotating"));
        assertNotNull(findText(grid(), "108 pieces, rotating"));
        assertNotNull(findText(grid(), "40% done"));
        assertNotNull(findText(grid(), app.getString(R.string.history_finished)));
    }

    @Test
    public void pagesFortyFiveEntries() throws Exception {
        for (int i = 0; i < 45; i++) add("H" + i, "assets/puzzles/sunrise.jpg", CUT, false);
        start();
        assertEquals("1 to 20 of 45 puzzles", count());
        assertEquals(20, grid().getAdapter().getItemCount());
        // Buttons and expected counts pair by index: Show more gives 21 to 40, Next page 41 to 45,
        // Previous page 21 to 40 again, since 45 entries at 20 per page make three pages.
        int[] buttons = {R.id.btnShowMore, R.id.btnNextPage, R.id.btnPreviousPage};
        String[] counts = {"21 to 40 of 45 puzzles", "41 to 45 of 45 puzzles", "21 to 40 of 45 puzzles"};
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(View.VISIBLE, activity.findViewById(buttons[i]).getVisibility());
            activity.findViewById(buttons[i]).performClick();
            idle(600);
            assertEquals(counts[i], count());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.btnShowMore).getVisibility());
    }

    /**
     * Expects the entry's uuid, its own 12x9 cut and its rotation in the game intent, and the
     * history screen finishing.
     */
    @Test
    public void newGameFromACellOpensTheDialogThenTheGame() throws Exception {
        add("P2", "assets/puzzles/mountain.jpg", "assets/metaData/12x9.json", true);
        start();
        Intent game = choose(R.id.btnHistoryNewGame, "Positive");
        assertEquals(PuzzlePlayActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("u/P2", game.getStringExtra("puzzleUUID"));
        assertEquals("assets/metaData/12x9.json", game.getStringExtra("metaDataPath"));
        assertTrue(game.getBooleanExtra("rotationEnabled", false));
        assertTrue(activity.isFinishing());
    }

    /**
     * With only a finished record for the bundled sunrise uuid, the new game is expected to take
     * that record's 4x3 cut and rotation.
     */
    @Test
    public void newGameFromAFinishedEntryOffersItsOwnCutAndRotation() throws Exception {
        PuzzleRepository.getInstance().recordFinished("bundled/sunrise.v1", "assets/metaData/4x3.json", true, 60, 5, 1);
        start();
        Intent game = choose(R.id.btnHistoryNewGame, "Positive");
        assertEquals("assets/metaData/4x3.json", game.getStringExtra("metaDataPath"));
        assertTrue(game.getBooleanExtra("rotationEnabled", false));
    }

    @Test
    public void savesTheBadgedImageDownloadedFromTheServerToTheGallery() throws Exception {
        GameServer server = new GameServer(0, new File("stubs/gameserver"));
        // The image URL swaps catalog.json in the server's catalog URL for images/lighthouse.jpg;
        // the server is stopped only after choose has seen the success toast.
        add("S1", server.getCatalogUrl().replace("catalog.json", "images/lighthouse.jpg"), CUT, false);
        start();
        choose(R.id.btnHistorySave, "Positive");
        server.stop();
        assertEquals(app.getString(R.string.successfully_saved), ShadowToast.getTextOfLatestToast());
        // The downloaded copy is expected to be gone, leaving one picture in the public Pictures
        // directory.
        assertFalse(new File(AppUtils.getDownloadDirectory(app), "S1.jpg").exists());
        File[] pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, pictures.length);
        Bitmap image;
        try (FileInputStream in = new FileInputStream(pictures[0])) {
            image = BitmapFactory.decodeStream(in);
        }
        assertEquals(1070, image.getWidth());
        assertEquals(720, image.getHeight());
        int badge = image.getPixel(990, 699);
        // Shift binds tighter than &, so red, green and blue are read from a pixel near the
        // bottom-right of the 1070 by 720 image: red above 225, green within 30 of 193, blue below
        // 40. A pixel further inside must differ, so the badge does not fill the picture.
        assertTrue((badge >> 16 & 255) > 225 && Math.abs((badge >> 8 & 255) - 193) < 30 && (badge & 255) < 40);
        assertNotEquals(badge, image.getPixel(500, 300));
    }

    @Test
    public void sharesTheScoreImageWithTheShareLink() throws Exception {
        add("P1", "assets/puzzles/sunrise.jpg", CUT, false);
        start();
        Intent share = choose(R.id.btnHistoryShare, "Negative");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The text is the share link with q set to AppUtils.computeHash of "requestPostBodyHash"
        // and the id, followed by pid=P1; the picture goes as EXTRA_STREAM.
        assertEquals("https://links.example/share?q=" + AppUtils.computeHash("requestPostBodyHash", "P1") + "&pid=P1", share.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void reportsAMissingImage() throws Exception {
        add("X1", "assets/puzzles/missing.jpg", CUT, false);
        start();
        // No tap is made: the toast arises while the screen loads, so the test only steps until
        // any toast shows.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) step();
        assertEquals(app.getString(R.string.image_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationRelaysTheGridAndBackFinishes() throws Exception {
        for (int i = 0; i < 3; i++) add("H" + i, "assets/puzzles/sunrise.jpg", CUT, false);
        start();
        int width = grid().getChildAt(0).getWidth();
        // Two columns in portrait; after switching to landscape through the controller, three
        // columns and a changed cell width are expected.
        assertEquals(2, ((GridLayoutManager) grid().getLayoutManager()).getSpanCount());
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        step();
        assertEquals(3, ((GridLayoutManager) grid().getLayoutManager()).getSpanCount());
        assertNotEquals(width, grid().getChildAt(0).getWidth());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
