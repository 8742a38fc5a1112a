/*
 * Robolectric tests of ad behaviour on the play, history and interstitial screens. Each test sets
 * its conditions through preference strings and a repository JSON file that carries an adFree
 * flag. Each test, and each pass of a test that loops, calls setUp first. setUp writes the launch
 * count and ad switches, writes the file, creates the repository and gets the AdManager, then
 * clears the log. The checks read only what the ad code logs afterwards and which ad views land in
 * the holders. play() opens the game screen and blocks until "game_play_start" is logged.
 */
package tek.games.net.jigsawpuzzle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import adnetwork.AdNetwork;
import jf.AdManager;
import lf.PrefsStore;
import nf.PuzzleRepository;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleHistoryActivity_ND;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayActivity;
import tek.games.net.jigsawpuzzle.ui.activities.TransientInterstitialActivity;
import vf.GameAction;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Cut metadata path put into every game intent and checked again by assertGame on started
     * games.
     */
    private static final String CUT = "assets/metaData/4x3.json";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Only the banner switch varies; native, interstitial and rewarded are always set to "true".
     * The file is written before PuzzleRepository.create runs, so the adFree value is already on
     * disk when the repository is built.
     */
    private void setUp(String launches, String banner, boolean adFree) throws Exception {
        PrefsStore prefs = PrefsStore.getInstance(app);
        prefs.setString("appUsageCounter", launches);
        prefs.setString("adsBannerEnabled", banner);
        for (String k : new String[]{"adsNativeEnabled", "adsInterstitialEnabled", "adsRewardedEnabled"}) {
            prefs.setString(k, "true");
        }
        // Replaces puzzleRepository.json in the app's files folder with one field, e.g.
        // {"adFree":true}.
        Files.writeString(new File(app.getFilesDir(), "puzzleRepository.json").toPath(), "{\"adFree\":" + adFree + "}");
        PuzzleRepository.create(app, null);
        AdManager.getInstance(app);
        // Clearing here makes later waits and counts see only the lines logged after this setup,
        // including after a second setUp within the same test.
        ShadowLog.clear();
    }

    private Intent game() {
        return PuzzleRepository.getInstance().getPuzzles().get(0).createGameIntent(app, CUT, false);
    }

    private ActivityController<PuzzlePlayActivity> play() throws Exception {
        ActivityController<PuzzlePlayActivity> c = Robolectric.buildActivity(PuzzlePlayActivity.class, game()).setup();
        waitFor("game_play_start");
        return c;
    }

    /**
     * Polls up to 200 rounds, each advancing the main looper 100 ms and sleeping 20 ms of real
     * time so that background work can post back. Returns the first message from any tag that
     * contains text; after about 20 s of looper time it fails with text as the message.
     */
    private static String waitFor(String text) throws Exception {
        for (int i = 0; i < 200; i++) {
            idle(100);
            Thread.sleep(20);
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if (item.msg.contains(text)) return item.msg;
            }
        }
        throw new AssertionError(text);
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Counts exact matches under AdNetwork.TAG only, so a longer message that merely contains text
     * is not counted.
     */
    private static int count(String text) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AdNetwork.TAG)) n += item.msg.equals(text) ? 1 : 0;
        return n;
    }

    /**
     * Returns null for an empty holder; otherwise the first child must be a TextView, or the cast
     * throws.
     */
    private static String ad(Activity a, int holder) {
        ViewGroup g = a.findViewById(holder);
        return g.getChildCount() == 0 ? null : ((TextView) g.getChildAt(0)).getText().toString();
    }

    private static void assertGame(Activity from) {
        // getNextStartedActivity consumes the intent, so each call checks the next started screen
        // in turn.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(PuzzlePlayActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(CUT, started.getStringExtra("metaDataPath"));
    }

    @Test
    public void adsFromThirdLaunchPreparedOnce() throws Exception {
        setUp("3", "true", false);
        ActivityController<PuzzlePlayActivity> c = play();
        assertEquals("Ad", ad(c.get(), R.id.adViewBannerHolder));
        // A pause and resume must not load again: each of the two ad kinds is expected to be
        // loaded exactly once.
        c.pause().resume();
        assertEquals(1, count("load interstitial"));
        assertEquals(1, count("load rewarded"));
        // With the banner switched off and the log cleared, a fresh play screen must show the
        // native ad and leave the banner holder empty.
        setUp("3", "false", false);
        PuzzlePlayActivity a = play().get();
        assertEquals("Ad", ad(a, R.id.adViewNativeHolder));
        assertNull(ad(a, R.id.adViewBannerHolder));
    }

    @Test
    public void noAdsForNewOrAdFreeUserReasonLogged() throws Exception {
        // Rows are launch count, adFree flag and expected reason: launch "1" with adFree false
        // expects action=newUser, launch "5" with adFree true expects action=adFree.
        for (String[] c : new String[][]{{"1", "false", "action=newUser"}, {"5", "true", "action=adFree"}}) {
            setUp(c[0], "true", Boolean.parseBoolean(c[1]));
            PuzzlePlayActivity a = play().get();
            assertNull(ad(a, R.id.adViewBannerHolder));
            assertNull(ad(a, R.id.adViewNativeHolder));
            // Auto-play finishes the game, which must log the no-ad finish line carrying the
            // reason.
            a.onMenuAction(GameAction.AUTO_PLAY);
            assertTrue(waitFor("no_ad_game_finish").contains(c[2]));
        }
    }

    @Test
    public void pendingRewardsReachHistoryOnce() throws Exception {
        setUp("3", "true", false);
        PuzzleRepository repo = PuzzleRepository.getInstance();
        repo.recordFinished(repo.getPuzzles().get(0).getUuid(), CUT, false, 60, 0, 0);
        AdManager ads = AdManager.getInstance(app);
        int coins = repo.getCoins();
        // The coin reward of 50 is granted through the network's finish call, and the check
        // happens only after the history screen has opened.
        ads.prepareRewarded(null, null);
        ads.showRewarded(null, "COIN_REWARD", null, 50);
        AdNetwork.finishRewarded();
        // Opening history twice must leave coins at exactly coins + 50 both times, so the pending
        // reward is applied once and not again.
        for (int i = 0; i < 2; i++) {
            Robolectric.buildActivity(PuzzleHistoryActivity_ND.class).setup();
            idle(1000);
            assertEquals(coins + 50, repo.getCoins());
        }
        ads.prepareRewarded(null, null);
        // A puzzle reward carries a game intent; the next history screen must start that game.
        ads.showRewarded(null, "PUZZLE_REWARD", game(), 0);
        AdNetwork.finishRewarded();
        Activity h = Robolectric.buildActivity(PuzzleHistoryActivity_ND.class).setup().get();
        idle(1000);
        assertGame(h);
    }

    @Test
    public void transientInterstitialGoesOnToTheGame() throws Exception {
        setUp("3", "true", false);
        AdManager.getInstance(app).prepareInterstitial(null, null);
        for (int i = 0; i < 2; i++) { // the prepared interstitial, then none
            // Each pass must start the game, with CUT as its metadata path, and finish the
            // transient screen.
            Activity t = Robolectric.buildActivity(TransientInterstitialActivity.class, game()).setup().get();
            assertGame(t);
            assertTrue(t.isFinishing());
            // The log isn't cleared between passes, so the count staying at 1 shows that the
            // second pass, with nothing prepared, logs no further close.
            assertEquals(1, count("closed interstitial"));
        }
    }
}
