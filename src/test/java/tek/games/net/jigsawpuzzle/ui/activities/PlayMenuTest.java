/*
 * Holds play-screen helpers shared with PlayHintsTest, plus tests of the home and options menus
 * under Robolectric. intent recreates the repository and builds a 4x3 game intent for a puzzle id.
 * start writes preferences, builds the activity and steps until the loading view hides. Looper
 * time moves only through step, which the helpers call after acting. find searches visible views
 * by tag or text, click and menu tap by that key, and pixel renders a view to read one colour; the
 * tests check each menu's effect through started intents, preferences, pixels and view state.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import lf.PrefsStore;
import nf.PuzzleRepository;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleBoardView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePieceInventory;
import tek.games.net.jigsawpuzzle.ui.components.ZoomableLayout;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class PlayMenuTest {

    static Intent intent(String puzzleId) {
        Context context = RuntimeEnvironment.getApplication();
        PuzzleRepository.create(context, null);
        return PuzzleRepository.getInstance(context).getPuzzle(puzzleId).createGameIntent(context, "assets/metaData/4x3.json", false);
    }

    /**
     * A ready 4x3 game, hints and tutorials seen, with the settings (key, value, ...).
     */
    static PuzzlePlayActivity start(String puzzleId, String... settings) {
        Intent intent = intent(puzzleId);
        PrefsStore prefs = PrefsStore.getInstance(RuntimeEnvironment.getApplication());
        // The defaults mark tutorials and hints seen and extra hints off. The caller's pairs are
        // written after them and so win: "allowBoardExtraHints", "true" replaces "false".
        String[] all = {"isGameTutorialSeen", "true", "isEdgeFilterHintSeen", "true", "isPuzzlePreviewHintSeen", "true", "allowBoardExtraHints", "false"};
        for (int i = 0; i < all.length; i += 2) prefs.putValue(all[i], all[i + 1]);
        for (int i = 0; i < settings.length; i += 2) prefs.putValue(settings[i], settings[i + 1]);
        PuzzlePlayActivity activity = Robolectric.buildActivity(PuzzlePlayActivity.class, intent).setup().get();
        // Steps 20 ms at a time, up to 300 times, while the loading view shows, then 3 s more.
        for (int i = 0; i < 300 && activity.findViewById(R.id.loadingView).getVisibility() == View.VISIBLE; i++) step(20);
        step(3000);
        return activity;
    }

    /**
     * idleFor moves only the main looper's clock, so the 5 ms real sleep gives other threads time
     * to run. An interrupt is rethrown unchecked because the helpers declare no exceptions.
     */
    static void step(long ms) {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The shown view with the text (or its id) or the tag.
     */
    static View find(View view, Object key) {
        // A view that isn't visible ends the search of its whole subtree, so text in hidden panels
        // is never matched.
        if (view.getVisibility() != View.VISIBLE) return null;
        // && binds tighter than ||: a tag match works on any view, a text match only on a
        // TextView; children are searched depth-first and the first match wins.
        if (key.equals(view.getTag()) || view instanceof TextView && key.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), key);
            if (found != null) return found;
        }
        return null;
    }

    static View find(Activity activity, Object key) {
        // An Integer key is a string resource id, resolved to its text; other keys, such as
        // "Positive" or "Blue", are compared as given.
        return find(activity.getWindow().getDecorView(), key instanceof Integer ? activity.getString((Integer) key) : key);
    }

    static void click(Activity activity, Object key) {
        find(activity, key).performClick();
        step(100);
    }

    static void menu(Activity activity, int buttonId, int item) {
        activity.findViewById(buttonId).performClick();
        click(activity, item);
    }

    static int pixel(View view, int x, int y) {
        // The bitmap is the view's own size, so x and y are relative to the view; a view with zero
        // width or height can't be rendered this way.
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot.getPixel(x, y);
    }

    static String toast(Activity activity) {
        return ((TextView) activity.findViewById(R.id.lblToastMessage)).getText().toString();
    }

    static SeekBar slider(Activity activity, int label) {
        // Takes the second child of the label's parent as the slider, relying on the label and the
        // slider sharing a parent.
        return (SeekBar) ((ViewGroup) find(activity, label).getParent()).getChildAt(1);
    }

    @Test
    public void mainMenuSharesRatesExitsAndGoesHome() {
        PuzzlePlayActivity activity = start("P1");
        menu(activity, R.id.btnHomeMenu, R.string.share);
        // Share starts a chooser whose EXTRA_INTENT holds the send intent; rate opens a details
        // URI built from the package name.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.app_score_share_link), send.getStringExtra(Intent.EXTRA_TEXT));
        menu(activity, R.id.btnHomeMenu, R.string.menu_rate);
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        // Back and then Negative dismisses the exit prompt; the menu's exit item finishes the
        // activity only after Positive, and home still starts the list screen afterwards.
        activity.onBackPressed();
        click(activity, "Negative");
        menu(activity, R.id.btnHomeMenu, R.string.menu_exit);
        assertFalse(activity.isFinishing());
        click(activity, "Positive");
        assertTrue(activity.isFinishing());
        menu(activity, R.id.btnHomeMenu, R.string.menu_home);
        assertEquals(PuzzleListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void imageInformationShowsOverTheLoadingView() {
        // Built without start, so loading is still under way when the panel is checked.
        PuzzlePlayActivity activity = Robolectric.buildActivity(PuzzlePlayActivity.class, intent("P1")).setup().get();
        View main = activity.findViewById(R.id.pnlMainContainer);
        View panel = activity.findViewById(R.id.pnlImageInformation);
        // task by task, so that the pieces built meanwhile can't end the loading first
        for (int i = 0; i < 50 && panel.getVisibility() != View.VISIBLE; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        // Measuring and laying out at the container's current size gives the views their bounds
        // before pixel draws them; the sample is taken 4 px inside the panel's top-left.
        main.measure(View.MeasureSpec.makeMeasureSpec(main.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(main.getHeight(), View.MeasureSpec.EXACTLY));
        main.layout(0, 0, main.getWidth(), main.getHeight());
        assertTrue(activity.findViewById(R.id.loadingView).getVisibility() == View.VISIBLE && panel.getVisibility() == View.VISIBLE);
        assertNotEquals(0xFF1E2A38, pixel(main, panel.getLeft() + 4, panel.getTop() + 4));
    }

    private static void touch(Activity activity, int action, float x, float y) {
        activity.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
        step(16);
    }

    /**
     * Opens the menu, swipes its panel up (held still before the lift, so it doesn't fling), then
     * taps the item by touch; returns the item.
     */
    private static TextView swipeAndTap(Activity activity, int buttonId, int item) {
        activity.findViewById(buttonId).performClick();
        step(100);
        TextView view = (TextView) find(activity, item);
        // The panel is the item's grandparent. The swipe runs from 10 px above its bottom, 30 px
        // up, then to 10 px below its top, waits 300 ms and lifts at that point.
        View panel = (View) view.getParent().getParent();
        int[] at = new int[2];
        panel.getLocationInWindow(at);
        touch(activity, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + panel.getHeight() - 10);
        touch(activity, MotionEvent.ACTION_MOVE, at[0] + 10, at[1] + panel.getHeight() - 40);
        touch(activity, MotionEvent.ACTION_MOVE, at[0] + 10, at[1] + 10);
        step(300);
        touch(activity, MotionEvent.ACTION_MOVE, at[0] + 10, at[1] + 10);
        touch(activity, MotionEvent.ACTION_UP, at[0] + 10, at[1] + 10);
        view.getLocationInWindow(at);
        touch(activity, MotionEvent.ACTION_DOWN, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
        touch(activity, MotionEvent.ACTION_UP, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
        return view;
    }

    @Test
    @Config(qualifiers = "w780dp-h360dp-land")
    public void everyMenuItemCanBeReachedByTouchOnALowScreen() {
        PuzzlePlayActivity activity = start("P1");
        // On a 360 dp high screen, items of both menus are reached by swipe. Exit opens the prompt
        // that Negative closes, the tapped auto-play item is expected in opaque white, and the
        // board must complete within 100 steps of 200 ms.
        swipeAndTap(activity, R.id.btnHomeMenu, R.string.menu_exit);
        click(activity, "Negative");
        assertEquals(0xFFFFFFFF, swipeAndTap(activity, R.id.btnOptionsMenu, R.string.menu_auto_play).getCurrentTextColor());
        PuzzleBoardView board = activity.findViewById(R.id.puzzleBoardView);
        for (int i = 0; i < 100 && !board.isCompleted(); i++) step(200);
        assertTrue(board.isCompleted());
    }

    @Test
    public void missingImageGoesHomeAfter750Ms() {
        // The image path extra points to a missing file: nothing starts within 1000 ms of looper
        // time, and the list screen starts by 1100 ms.
        Intent intent = intent("P1").putExtra("puzzleImagePath", "/missing.jpg");
        PuzzlePlayActivity activity = Robolectric.buildActivity(PuzzlePlayActivity.class, intent).setup().get();
        step(1000);
        assertNull(shadowOf(activity).getNextStartedActivity());
        step(100);
        assertEquals(PuzzleListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void previewWindowShowsThePicture() {
        PuzzlePlayActivity activity = start("P1");
        menu(activity, R.id.btnOptionsMenu, R.string.menu_preview);
        View window = activity.findViewById(R.id.pnlPreviewHolder);
        int width = window.getWidth();
        // The centre pixel must be neither opaque white nor zero, so the picture is drawn.
        int centre = pixel(window, width / 2, window.getHeight() / 2);
        assertTrue(centre != 0xFFFFFFFF && centre != 0);
        // Progress 30 is expected to widen the window and be stored as "45"; after 3 s the slider
        // is gone, and tapping the window hides it.
        slider(activity, R.string.preview_size).setProgress(30);
        step(50);
        assertTrue(window.getWidth() > width);
        assertEquals("45", PrefsStore.getInstance(activity).getString("inGamePreviewScreenPercent", ""));
        step(3000);
        assertNull(find(activity, R.string.preview_size));
        window.performClick();
        assertEquals(View.GONE, window.getVisibility());
    }

    @Test
    public void ghostImageShowsThePictureOnTheBoard() {
        PuzzlePlayActivity activity = start("P1");
        PuzzleBoardView board = activity.findViewById(R.id.puzzleBoardView);
        int x = board.getPuzzleTargetArea().centerX();
        int y = board.getPuzzleTargetArea().centerY();
        int empty = pixel(board, x, y);
        menu(activity, R.id.btnOptionsMenu, R.string.menu_ghost);
        step(1000);
        assertNotEquals(empty, pixel(board, x, y));
        // Progress 0 is expected to be stored as "10"; choosing the item again turns the ghost
        // image off.
        slider(activity, R.string.menu_ghost).setProgress(0);
        assertEquals("10", PrefsStore.getInstance(activity).getString("inGameBackgroundPreviewAlpha", ""));
        menu(activity, R.id.btnOptionsMenu, R.string.menu_ghost);
        assertFalse(board.isBackgroundPreviewOn());
    }

    @Test
    public void mysteryPuzzleRefusesPreviewAndGhostImage() {
        // P3 is the mystery puzzle: the preview stays hidden with the unavailable toast, the ghost
        // image stays off, and reopening the options menu shows both boxes unchecked.
        PuzzlePlayActivity activity = start("P3");
        menu(activity, R.id.btnOptionsMenu, R.string.menu_preview);
        assertEquals(View.GONE, activity.findViewById(R.id.pnlPreviewHolder).getVisibility());
        assertEquals(activity.getString(R.string.option_unavailable_in_mystery_puzzle), toast(activity));
        menu(activity, R.id.btnOptionsMenu, R.string.menu_ghost);
        assertFalse(((PuzzleBoardView) activity.findViewById(R.id.puzzleBoardView)).isBackgroundPreviewOn());
        activity.findViewById(R.id.btnOptionsMenu).performClick();
        assertFalse(((CheckBox) find(activity, R.string.menu_ghost)).isChecked());
        assertFalse(((CheckBox) find(activity, R.string.menu_preview)).isChecked());
    }

    @Test
    public void themeAndMusicDialogs() {
        PuzzlePlayActivity activity = start("P1");
        View board = activity.findViewById(R.id.puzzleBoardView);
        // The board's corner pixel is expected to hold one fixed colour before the Blue tile is
        // chosen and another after it, with the tile's path stored in preferences.
        assertEquals(0xFF2F4B3C, pixel(board, 2, 2));
        menu(activity, R.id.btnOptionsMenu, R.string.menu_background);
        click(activity, "Blue");
        assertEquals("assets/backgroundTiles/board_tile_9.jpg", PrefsStore.getInstance(activity).getString("board_background_image_path", ""));
        assertEquals(0xFF263A5D, pixel(board, 2, 2));
        menu(activity, R.id.btnOptionsMenu, R.string.menu_music);
        PrefsStore prefs = PrefsStore.getInstance(activity);
        // Tapping the music label turns music off; picking track 2 stores its path and turns music
        // back on.
        click(activity, R.string.music);
        assertEquals("false", prefs.getString("isInGameBackgroundMusicOn", ""));
        click(activity, "track 2");
        assertEquals("assets/music/track_2.wav", prefs.getString("inGameBackgroundMusicTrack", ""));
        assertEquals("true", prefs.getString("isInGameBackgroundMusicOn", ""));
    }

    @Test
    public void panLockAsksOnceThenLocks() {
        PuzzlePlayActivity activity = start("P1");
        ZoomableLayout zoom = activity.findViewById(R.id.zoomableLayout);
        View lock = activity.findViewById(R.id.btnPanLock);
        // The first tap only asks; with never again ticked, Positive locks. Later taps toggle the
        // lock without a prompt, so no Positive button is left.
        lock.performClick();
        assertFalse(zoom.getPanLockState());
        click(activity, R.string.never_again);
        click(activity, "Positive");
        assertTrue(zoom.getPanLockState());
        lock.performClick();
        assertFalse(zoom.getPanLockState());
        lock.performClick();
        assertTrue(zoom.getPanLockState());
        assertNull(find(activity, "Positive"));
    }

    @Test
    public void scatterSweepAndMagicZoom() {
        PuzzlePlayActivity activity = start("P1");
        PuzzleBoardView board = activity.findViewById(R.id.puzzleBoardView);
        PuzzlePieceInventory inventory = activity.findViewById(R.id.pieceInventory);
        // Scatter moves all 12 pieces to the board, and sweep brings them back with a bounding-box
        // filter. Turning magic zoom off clears that filter, shows a toast and stores "false".
        menu(activity, R.id.btnOptionsMenu, R.string.menu_scatter);
        assertEquals(0, inventory.getAllItemsCount());
        assertEquals(12, board.getItemCount());
        menu(activity, R.id.btnOptionsMenu, R.string.menu_sweep);
        assertEquals(12, inventory.getAllItemsCount());
        assertTrue(inventory.hasBoundingBoxFilter());
        menu(activity, R.id.btnOptionsMenu, R.string.menu_magic_zoom);
        assertFalse(inventory.hasBoundingBoxFilter());
        assertEquals(activity.getString(R.string.magic_zoom_disabled), toast(activity));
        assertEquals("false", PrefsStore.getInstance(activity).getString("isInGameMagicZoomOn", ""));
    }

    @Test
    public void autoPlayEndsInTheCompletionScreenThenTheNextPuzzles() {
        PuzzlePlayActivity activity = start("P1");
        int coins = PuzzleRepository.getInstance(activity).getCoins();
        menu(activity, R.id.btnOptionsMenu, R.string.menu_auto_play);
        View completion = activity.findViewById(R.id.completionViewAlt);
        // Auto play gets up to 100 steps of 200 ms to finish and show the completion view.
        for (int i = 0; i < 100 && completion.getVisibility() != View.VISIBLE; i++) step(200);
        assertNotNull(find(completion, activity.getString(R.string.puzzle_complete)));
        assertNotEquals(0xF01E2A38, pixel(completion, completion.getWidth() / 2, completion.getHeight() / 2));
        // Finishing is expected to award coins, with the next-puzzle view still hidden until the
        // completion view is dismissed.
        assertTrue(PuzzleRepository.getInstance(activity).getCoins() > coins);
        assertEquals(View.GONE, activity.findViewById(R.id.nextPuzzleToPlayView).getVisibility());
        completion.performClick();
        step(1000);
        assertEquals(View.GONE, completion.getVisibility());
        // The next-puzzle entry's text is the title and, on a second line, its piece count: 35 for
        // the 7x5 cut the started intent carries. Choosing it finishes this activity.
        click(activity, "Mountain\n35");
        assertEquals("assets/metaData/7x5.json", shadowOf(activity).getNextStartedActivity().getStringExtra("metaDataPath"));
        assertTrue(activity.isFinishing());
    }
}
