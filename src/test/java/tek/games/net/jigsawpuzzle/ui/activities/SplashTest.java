/*
 * Robolectric tests of IntroLoadingActivity: each seeds preferences, a system property or the
 * launch intent, starts the activity, then checks the label's percent text, which screen opens and
 * when, and what is stored or deleted. Loading runs off the main thread, so loadUntil alternates
 * real sleeps with draining the main looper, while after advances only the looper's fake clock and
 * pops the next started intent.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import gameserver.GameServer;
import lf.AppUtils;
import lf.DeepLinkHandler;
import lf.PrefsStore;
import lf.PuzzleSizeHelper;
import nf.PuzzleConfig;
import nf.PuzzleRepository;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleBoardView;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    /**
     * System property the install-referrer stub reads; tests set it and clear it in finally.
     */
    private static final String REFERRER = "install.referrer";
    /**
     * Cut a first launch opens; its "7x5" name also keys the coin award and templated assets.
     */
    private static final String CUT = "assets/metaData/7x5.json";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final PrefsStore prefs = PrefsStore.getInstance(ctx);

    private IntroLoadingActivity start(Intent intent) {
        return Robolectric.buildActivity(IntroLoadingActivity.class, intent).setup().get();
    }

    /** The 500 ms start, then the loading thread up to the percent and what it posted after it. */
    private TextView loadUntil(IntroLoadingActivity activity, String percent) throws Exception {
        // Moves the fake clock past the start delay before polling begins.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        TextView label = activity.findViewById(R.id.lblPleaseWait);
        // Each pass gives the loading thread 10 ms of real time, then runs what it posted; after
        // 800 passes (about 8 s) it stops without failing, leaving that to the caller's
        // assertions.
        for (int i = 0; i < 800 && !label.getText().toString().endsWith(percent); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        Thread.sleep(50);
        shadowOf(getMainLooper()).idle();
        return label;
    }

    /**
     * Advances only the fake clock, so delayed navigation fires without real waiting; the started
     * intent is taken off Robolectric's list, and null means nothing started.
     */
    private Intent after(IntroLoadingActivity activity, long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
        return shadowOf(activity).getNextStartedActivity();
    }

    private IntroLoadingActivity thirdLaunch(String serverUrl) throws Exception {
        // Seeds a launch after two earlier ones, and points the catalog fetch at serverUrl.
        prefs.setString("appUsageCounter", "2");
        prefs.setString("firstTemplatedTutorialSeen", "true");
        prefs.setString("gameServerUrl", serverUrl);
        return start(new Intent());
    }

    /**
     * A null intent fails with NullPointerException, not an assertion message.
     */
    private static Intent assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void firstLaunchCountsToHundredAndOpensTemplatedPuzzle() throws Exception {
        IntroLoadingActivity activity = start(new Intent());
        final List<String> texts = new ArrayList<>();
        ((TextView) activity.findViewById(R.id.lblPleaseWait)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable s) { texts.add(s.toString()); }
        });
        TextView label = loadUntil(activity, " 78%");
        // Draws the label once so its paint can be inspected: a shader at 78%, none after
        // navigation.
        label.draw(new Canvas(Bitmap.createBitmap(label.getWidth(), label.getHeight(), Bitmap.Config.ARGB_8888)));
        assertNotNull(label.getPaint().getShader());
        // Nothing starts by 2900 ms after 78%, PuzzlePlayActivity by 3100 ms, pinning navigation
        // to that window.
        assertNull(after(activity, 2900));
        Intent game = assertOpens(PuzzlePlayActivity.class, after(activity, 200));
        assertNull(label.getPaint().getShader());
        assertEquals("Loading 0%", texts.get(0));
        assertEquals("Loading 100%", texts.get(texts.size() - 1));
        assertEquals(1, prefs.getInt("appUsageCounter", 0));
        assertTrue(game.getBooleanExtra("templatedPuzzle", false) && game.getBooleanExtra("fromHistory", false));
        assertEquals(CUT, game.getStringExtra("metaDataPath"));
        String uuid = game.getStringExtra("puzzleUUID");
        // Rebuilding the puzzle from puzzleItem checks that the uuid and image-path extras
        // describe the same puzzle.
        PuzzleConfig config = PuzzleConfig.create(game.getStringExtra("puzzleItem"), false, false, "", 0);
        assertEquals(uuid, config.getUuid());
        assertEquals(config.getImagePath(ctx, true), game.getStringExtra("puzzleImagePath"));
        assertEquals(PuzzleSizeHelper.getAwards(ctx, "7x5")[0], game.getIntExtra("puzzleCoinAward", 0));
        File folder = new File(PuzzleBoardView.getSavedStateFolder(ctx, CUT, false, uuid));
        // For "Board" the saved puzzleBoard.tmp must equal assets/templatedData/board7x5.json,
        // likewise for Inventory.
        for (String seed : new String[]{"Board", "Inventory"}) {
            String copy = AppUtils.readText(ctx, new File(folder, "puzzle" + seed + ".tmp").getPath());
            assertEquals(AppUtils.readText(ctx, "assets/templatedData/" + seed.toLowerCase() + "7x5.json"), copy);
        }
    }

    @Test
    public void withoutTemplatedTutorialListOpensOnceAfterThreeSecondsWithNotificationExtras() throws Exception {
        // With the templated tutorial off, the list opens instead and keeps the notification
        // extras.
        prefs.setString("enableFirstTemplatedTutorial", "false");
        IntroLoadingActivity activity = start(new Intent().putExtra("notificationSource", "daily").putExtra("pid", "P2"));
        loadUntil(activity, " 78%");
        assertNull(after(activity, 2900));
        Intent list = assertOpens(PuzzleListActivity.class, after(activity, 200));
        assertEquals("daily", list.getStringExtra("notificationSource"));
        assertEquals("P2", list.getStringExtra("pid"));
        assertNull(after(activity, 9000));
    }

    @Test
    public void thirdLaunchRunsStartupTasksAndLoadsServerCatalog() throws Exception {
        // Port 0 lets the system pick a free port, which getCatalogUrl reports; files come from
        // stubs/gameserver.
        GameServer server = new GameServer(0, new File("stubs/gameserver"));
        try {
            PuzzleRepository repository = PuzzleRepository.create(ctx, null);
            PuzzleConfig p1 = repository.getPuzzle("P1");
            // P1 in active history with the 4x3 cut makes that cut's saved-state folder the one in
            // use.
            repository.saveActiveHistory(PuzzleConfig.create(p1.serialize(), true, false, "assets/metaData/4x3.json", 30), false);
            File used = new File(PuzzleBoardView.getSavedStateFolder(ctx, "assets/metaData/4x3.json", false, p1.getUuid()));
            File unused = new File(PuzzleBoardView.getSavedStateFolder(ctx, CUT, false, p1.getUuid()));
            File download = new File(AppUtils.getDownloadDirectory(ctx), "gone.jpg");
            // These return false if the path already exists, so leftover state fails here.
            assertTrue(used.mkdirs() && unused.mkdirs() && download.createNewFile());
            IntroLoadingActivity activity = thirdLaunch(server.getCatalogUrl());
            loadUntil(activity, " 100%");
            assertOpens(PuzzleListActivity.class, shadowOf(activity).getNextStartedActivity());
            // Cleanup keeps the history cut's folder but deletes the unused cut's folder and the
            // download.
            assertTrue(used.isDirectory());
            assertFalse(unused.exists() || download.exists());
            String image = PuzzleRepository.getInstance(ctx).getPuzzle("S1").getImageUrl();
            // Image paths resolve against the catalog: .../catalog.json gives
            // .../images/lighthouse.jpg.
            assertEquals(server.getCatalogUrl().replace("catalog.json", "images/lighthouse.jpg"), image);
        } finally {
            server.stop();
        }
    }

    @Test
    public void serverDownStillOpensListAndThirdLaunchStoresNoAttribution() throws Exception {
        System.setProperty(REFERRER, "utm_campaign=spring");
        try {
            // A URL nothing is expected to answer, so the fetch fails; the list still opens and,
            // on this launch, no install source is stored despite the referrer.
            IntroLoadingActivity activity = thirdLaunch("http://127.0.0.1:1/catalog.json");
            loadUntil(activity, " 100%");
            assertOpens(PuzzleListActivity.class, shadowOf(activity).getNextStartedActivity());
            assertEquals("", prefs.getString("appInstallSource", ""));
        } finally {
            System.clearProperty(REFERRER);
        }
    }

    @Test
    public void attributionFromReferrerAndMarketExtra() throws Exception {
        System.setProperty(REFERRER, "utm_campaign=spring");
        try {
            // A first launch with this referrer stores googleAds.
            loadUntil(start(new Intent()), " 78%");
            assertEquals("googleAds", prefs.getString("appInstallSource", ""));
        } finally {
            System.clearProperty(REFERRER);
        }
        prefs.setString("appInstallSource", "");
        // This launch's source comes from the market_referrer extra alone, since the stored one
        // was cleared.
        loadUntil(start(new Intent().putExtra("market_referrer", "b3JnU2hhcmV8NDI")), " 100%");
        assertEquals("organicShare", prefs.getString("appInstallSource", ""));
    }

    @Test
    public void openedLinksReferrerIsClassified() throws Exception {
        // Each case: link prefix, payload to append, expected install source; "orgShare|3" on the
        // share-link host gives organicShare.
        String[][] cases = {{"puzzlecrown://open?referrer=", "scoreShare|5", "scoreShare"},
                {"https://share/?referrer=", "inviteShare|7", "inviteShare"},
                {"https://links.example/share?pid=P1&q=", "orgShare|3", "organicShare"}};
        for (String[] c : cases) {
            prefs.setString("appUsageCounter", "0");
            prefs.setString("appInstallSource", "");
            // URL-safe, unpadded and unwrapped, so the payload sits in a query value without '='
            // or line breaks.
            String value = Base64.encodeToString(c[1].getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            loadUntil(start(new Intent(Intent.ACTION_VIEW, Uri.parse(c[0] + value))), " 78%");
            assertEquals(c[0], c[2], prefs.getString("appInstallSource", ""));
        }
    }

    /**
     * Polls up to 50 times, 20 ms apart, for messaging-token lines under AppUtils.TAG, returning
     * the count from the first scan that finds any, or 0.
     */
    private int tokenLogsAfter(IntroLoadingActivity activity) throws Exception {
        loadUntil(activity, " 78%");
        int count = 0;
        for (int i = 0; i < 50 && count == 0; i++, Thread.sleep(20)) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AppUtils.TAG)) {
                if (item.msg.contains("FirebaseToken: ")) count++;
            }
        }
        return count;
    }

    @Test
    public void onlyDebuggableColdStartLogsMessagingToken() throws Exception {
        // Debuggable for one start only; finally restores the flag, and the log is cleared before
        // the second count.
        ctx.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        try {
            assertEquals(1, tokenLogsAfter(start(new Intent())));
        } finally {
            ctx.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        }
        ShadowLog.clear();
        assertEquals(0, tokenLogsAfter(start(new Intent())));
    }

    @Test
    public void deepLinksReachDeepLinkHandler() throws Exception {
        Uri share = Uri.parse("puzzlecrown://share?pid=P1");
        loadUntil(start(new Intent(Intent.ACTION_VIEW, share)), " 78%");
        // Links are held by key: the share link under "share", the event link under its eventname
        // value.
        assertEquals(share, DeepLinkHandler.takePendingLink("share"));
        Uri event = Uri.parse("https://open/daily?eventname=dailyPuzzle");
        loadUntil(start(new Intent(Intent.ACTION_VIEW, event)), " 100%");
        assertEquals(event, DeepLinkHandler.takePendingLink("dailyPuzzle"));
    }

    @Test
    public void variantThreeAppliedOnFirstLaunch() throws Exception {
        // Variant 3 stored before a first launch turns on both settings checked below.
        prefs.setString("exp_vrs_tst_var_v2", "3");
        IntroLoadingActivity activity = start(new Intent());
        loadUntil(activity, " 78%");
        assertNotNull(after(activity, 3000));
        assertTrue(prefs.getBoolean("useGhostImageInsteadOfLock", false));
        assertTrue(prefs.getBoolean("gameBoardLockTutorialSeen", false));
    }

    @Test
    public void notificationPermissionAskedThenNavigates() throws Exception {
        prefs.setString("askNotificationPermissionFirst", "true");
        prefs.setString("enableFirstTemplatedTutorial", "false");
        IntroLoadingActivity activity = start(new Intent());
        loadUntil(activity, " 78%");
        // Robolectric records the permission request as a started intent with this action, and
        // nothing else starts with it.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", after(activity, 9000).getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The same code is used to deliver the result below.
        assertEquals(266041, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(1, prefs.getInt("receiveNotificationsHintCounter", 0));
        // -1 is PERMISSION_DENIED; the list opens even after a denial.
        activity.onRequestPermissionsResult(266041, new String[]{"android.permission.POST_NOTIFICATIONS"}, new int[]{-1});
        assertOpens(PuzzleListActivity.class, shadowOf(activity).getNextStartedActivity());
    }
}
