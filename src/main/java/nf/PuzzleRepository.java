package nf;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import tek.games.net.jigsawpuzzle.ui.components.ProgressCallback;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * The puzzles (bundled catalog plus the game server's), the history and the coins and stars.
 * TODO(issue 3/5/6/9)
 */
public class PuzzleRepository {
    private static PuzzleRepository instance;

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

    public void loadRemote(ResultCallback done, ProgressCallback progress) {
    }

    public List<PuzzleConfig> getPuzzles() {
        return new ArrayList<>();
    }

    public List<PuzzleItem> getPuzzleHistory() {
        return new ArrayList<>();
    }

    public void loadRecentPuzzles(String excludeUuid, int max, ResultCallback callback) {
    }

    public boolean hasActiveHistory(String uuid, String metaDataPath, boolean rotation) {
        return false;
    }

    public void saveActiveHistory(PuzzleConfig config, boolean validateAfterSave) {
    }

    public void deleteActiveHistory(String uuid, String metaDataPath, boolean rotation, boolean keepFiles, boolean hasHistoryEvent) {
    }

    public void addCoins(int coins) {
    }

    public boolean isAdFree() {
        return false;
    }

    public boolean isAdsActive() {
        return false;
    }
}
