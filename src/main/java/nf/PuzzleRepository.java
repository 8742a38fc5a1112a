package nf;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import tek.games.net.jigsawpuzzle.ui.components.ProgressCallback;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * The puzzles (the bundled catalog assets/templatedData/templatedPuzzles.json plus the game
 * server's), the history and the coins and stars, kept in one JSON file.
 * TODO(issue 3): the behaviour described on each member.
 */
public class PuzzleRepository {
    private static PuzzleRepository instance;

    /**
     * Loads the bundled catalog and the stored history and coins, reporting progress steps, and
     * makes the instance the ready one.
     */
    public static PuzzleRepository create(Context context, ProgressCallback progress) {
        return null;
    }

    public static boolean isReady() {
        return false;
    }

    public static boolean isInitialized() {
        return false;
    }

    public static PuzzleRepository getInstance() {
        return instance;
    }

    public static PuzzleRepository getInstance(Context context) {
        return instance;
    }

    /**
     * Fetches the catalog from the game server (the setting gameServerUrl), merges it (image URLs
     * made absolute against the catalog's URL), reports progress and calls done once, also when
     * the server can't be reached.
     */
    public void loadRemote(ResultCallback done, ProgressCallback progress) {
    }

    /**
     * The catalog: bundled puzzles first, then the server's.
     */
    public List<PuzzleConfig> getPuzzles() {
        return new ArrayList<>();
    }

    /**
     * The catalog entry of a puzzle id, or null.
     */
    public PuzzleConfig getPuzzle(String id) {
        return null;
    }

    /**
     * Active and finished entries, newest first.
     */
    public List<PuzzleItem> getPuzzleHistory() {
        return new ArrayList<>();
    }

    /**
     * Hands the callback (on the main thread) an ArrayList of PuzzleItem: history entries newest
     * first, one per puzzle, without excludeUuid, then catalog puzzles not played yet (7x5, no
     * rotation, progress 0), at most max.
     */
    public void loadRecentPuzzles(String excludeUuid, int max, ResultCallback callback) {
    }

    public boolean hasActiveHistory(String uuid, String metaDataPath, boolean rotation) {
        return false;
    }

    /**
     * Keeps one active entry per (uuid, cut, rotation) with the config's progress.
     */
    public void saveActiveHistory(PuzzleConfig config, boolean validateAfterSave) {
    }

    /**
     * Removes the active entry of (uuid, cut, rotation); finished entries stay.
     */
    public void deleteActiveHistory(String uuid, String metaDataPath, boolean rotation, boolean keepFiles, boolean hasHistoryEvent) {
    }

    /**
     * Records a finished game (progress 100, its duration) from its active entry or catalog entry,
     * and adds the coins and stars.
     */
    public void recordFinished(String uuid, String metaDataPath, boolean rotation, long durationSec, int coins, int stars) {
    }

    public void addCoins(int coins) {
    }

    public int getCoins() {
        return 0;
    }

    public int getStars() {
        return 0;
    }

    /**
     * False unless a purchase stored it.
     */
    public boolean isAdFree() {
        return false;
    }

    /**
     * Ads for this user: not ad-free, from the third launch on, not a low-memory device.
     */
    public boolean isAdsActive() {
        return false;
    }
}
