package nf;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import lf.AppUtils;
import lf.PrefsStore;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleBoardView;
import tek.games.net.jigsawpuzzle.ui.components.ProgressCallback;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * The puzzles (the bundled catalog assets/templatedData/templatedPuzzles.json plus the game
 * server's), the history and the coins and stars, kept in one JSON file of the app's files folder:
 * {"coins", "stars", "adFree", "remote": [server catalog entries], "history": [PuzzleItem JSON]}.
 * One instance per application; every member is safe to call from any thread.
 */
public class PuzzleRepository {
    public static final String CATALOG_PATH = "assets/templatedData/templatedPuzzles.json";
    private static final String FILE_NAME = "puzzleRepository.json";
    private static PuzzleRepository instance;

    private final Context appContext;
    private final List<PuzzleConfig> bundled = new ArrayList<>();
    private final List<PuzzleConfig> remote = new ArrayList<>();
    private final List<PuzzleItem> history = new ArrayList<>();
    private int coins;
    private int stars;
    private boolean adFree;

    private PuzzleRepository(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Loads the bundled catalog and the stored history and coins, reporting progress 3 then 8,
     * and makes the instance the ready one.
     */
    public static PuzzleRepository create(Context context, ProgressCallback progress) {
        PuzzleRepository repository = new PuzzleRepository(context);
        TemplatedPuzzleCatalog catalog = TemplatedPuzzleCatalog.fromJson(AppUtils.loadJsonObject(context, CATALOG_PATH, ""));
        if (catalog != null) repository.bundled.addAll(catalog.getPuzzles());
        report(progress, 3);
        JSONObject stored = AppUtils.loadJsonObject(context, repository.getFile().getPath(), "{}");
        repository.coins = stored.optInt("coins", 0);
        repository.stars = stored.optInt("stars", 0);
        repository.adFree = stored.optBoolean("adFree", false);
        repository.remote.addAll(readCatalog(stored.optJSONArray("remote"), null));
        JSONArray entries = stored.optJSONArray("history");
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry != null) repository.history.add(new PuzzleItem(entry));
        }
        report(progress, 8);
        synchronized (PuzzleRepository.class) {
            instance = repository;
        }
        return repository;
    }

    private static void report(ProgressCallback progress, int step) {
        if (progress != null) progress.onProgress(step);
    }

    public static synchronized boolean isReady() {
        return instance != null;
    }

    public static boolean isInitialized() {
        return isReady();
    }

    public static synchronized PuzzleRepository getInstance() {
        return instance;
    }

    /**
     * The instance of this context's application, loaded now when there is none yet.
     */
    public static synchronized PuzzleRepository getInstance(Context context) {
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            create(context, null);
        }
        return instance;
    }

    private File getFile() {
        return new File(AppUtils.getAppFilesFolder(appContext), FILE_NAME);
    }

    private static List<PuzzleConfig> readCatalog(JSONArray entries, URL base) {
        List<PuzzleConfig> list = new ArrayList<>();
        for (int i = 0; entries != null && i < entries.length(); i++) {
            try {
                JSONObject entry = entries.getJSONObject(i);
                if (base != null && entry.has("image")) {
                    entry.put("image", new URL(base, entry.getString("image")).toString());
                }
                PuzzleConfig config = PuzzleConfig.fromJson(entry);
                if (config != null) list.add(config);
            } catch (Exception e) {
                AppUtils.logException(e);
            }
        }
        return list;
    }

    /**
     * Fetches the catalog from the game server (the setting gameServerUrl) on a background thread,
     * merges it (image URLs made absolute against the catalog's URL), reports progress 0..2 and
     * then calls done (on that thread) once with this repository, also when the server can't be
     * reached.
     */
    public void loadRemote(final ResultCallback done, final ProgressCallback progress) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    report(progress, 0);
                    URL url = new URL(PrefsStore.getInstance(appContext).getString("gameServerUrl", ""));
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(3000);
                    connection.setReadTimeout(4000);
                    String text;
                    try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
                        text = in.useDelimiter("\\A").next();
                    }
                    report(progress, 1);
                    List<PuzzleConfig> loaded = readCatalog(new JSONObject(text).optJSONArray("puzzles"), url);
                    synchronized (PuzzleRepository.this) {
                        remote.clear();
                        remote.addAll(loaded);
                        save();
                    }
                    report(progress, 2);
                } catch (Exception e) {
                    AppUtils.logDebug("PuzzleRepository", "loadRemote failed: " + e);
                } finally {
                    if (connection != null) connection.disconnect();
                }
                if (done != null) done.onResult(PuzzleRepository.this);
            }
        }).start();
    }

    /**
     * The catalog: bundled puzzles first, then the server's that the bundle lacks.
     */
    public synchronized List<PuzzleConfig> getPuzzles() {
        List<PuzzleConfig> list = new ArrayList<>(bundled);
        Set<String> ids = new HashSet<>();
        for (PuzzleConfig config : bundled) ids.add(config.getId());
        for (PuzzleConfig config : remote) {
            if (ids.add(config.getId())) list.add(config);
        }
        return list;
    }

    /**
     * The catalog entry of a puzzle id, or null.
     */
    public PuzzleConfig getPuzzle(String id) {
        for (PuzzleConfig config : getPuzzles()) {
            if (config.getId().equals(id)) return config;
        }
        return null;
    }

    /**
     * Active and finished entries, newest first (of equal times, the later saved).
     */
    public synchronized List<PuzzleItem> getPuzzleHistory() {
        List<PuzzleItem> list = new ArrayList<>(history);
        Collections.reverse(list);
        Collections.sort(list, new Comparator<PuzzleItem>() {
            @Override
            public int compare(PuzzleItem a, PuzzleItem b) {
                return Long.compare(b.getTime(), a.getTime());
            }
        });
        return list;
    }

    /**
     * Hands the callback (on the main thread) an ArrayList of PuzzleItem: history entries newest
     * first, one per puzzle, without excludeUuid, then catalog puzzles not played yet (7x5, no
     * rotation, progress 0), at most max. Puzzles whose image isn't local are left out.
     */
    public void loadRecentPuzzles(String excludeUuid, int max, final ResultCallback callback) {
        final ArrayList<PuzzleItem> list = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        seen.add(excludeUuid);
        for (PuzzleItem item : getPuzzleHistory()) {
            PuzzleConfig config = item.getConfig();
            if (list.size() < max && config != null && seen.add(item.getUuid()) && config.hasLocalImage(appContext)) {
                list.add(item);
            }
        }
        for (PuzzleConfig config : getPuzzles()) {
            if (list.size() < max && seen.add(config.getUuid()) && config.hasLocalImage(appContext)) {
                list.add(PuzzleItem.create(config, "assets/metaData/7x5.json", false, 0, 0));
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(list);
            }
        });
    }

    private PuzzleItem findActive(String uuid, String metaDataPath, boolean rotation) {
        for (PuzzleItem item : history) {
            if (!item.isFinished() && item.matches(uuid, metaDataPath, rotation)) return item;
        }
        return null;
    }

    public synchronized boolean hasActiveHistory(String uuid, String metaDataPath, boolean rotation) {
        return findActive(uuid, metaDataPath, rotation) != null;
    }

    /**
     * Keeps one active entry per (uuid, cut, rotation) with the config's progress and the play
     * time saved with the game. With validateAfterSave, an entry whose saved-state folder is
     * missing is dropped instead.
     */
    public synchronized void saveActiveHistory(PuzzleConfig config, boolean validateAfterSave) {
        String uuid = config.getUuid();
        String metaDataPath = config.getMetaDataPath();
        boolean rotation = config.isRotating();
        PuzzleItem old = findActive(uuid, metaDataPath, rotation);
        history.remove(old);
        boolean hasState = new File(PuzzleBoardView.getSavedStateFolder(appContext, metaDataPath, rotation, uuid)).isDirectory();
        if (!validateAfterSave || hasState) {
            PuzzleItem item = PuzzleItem.create(config, metaDataPath, rotation, Math.max(1, Math.min(99, config.getProgress())), PuzzleBoardView.getSavedPlayTime(appContext, metaDataPath, rotation, uuid) / 1000);
            if (item != null) history.add(item);
        }
        save();
    }

    /**
     * Removes the active entry of (uuid, cut, rotation) and, unless keepFiles, its saved-state
     * folder; finished entries stay. hasHistoryEvent logs the removal.
     */
    public synchronized void deleteActiveHistory(String uuid, String metaDataPath, boolean rotation, boolean keepFiles, boolean hasHistoryEvent) {
        history.remove(findActive(uuid, metaDataPath, rotation));
        save();
        if (!keepFiles) AppUtils.deleteFile(PuzzleBoardView.getSavedStateFolder(appContext, metaDataPath, rotation, uuid));
        if (hasHistoryEvent) {
            Bundle params = new Bundle();
            params.putString("puzzle_id", uuid);
            params.putString("puzzle_cut", metaDataPath);
            AppUtils.logEvent(appContext, "puzzle_history_delete", params);
        }
    }

    /**
     * Records a finished game (progress 100, its duration) from its active entry or catalog entry,
     * and adds the coins and stars.
     */
    public synchronized void recordFinished(String uuid, String metaDataPath, boolean rotation, long durationSec, int coins, int stars) {
        PuzzleItem active = findActive(uuid, metaDataPath, rotation);
        PuzzleConfig config = active != null ? active.getConfig() : null;
        for (PuzzleConfig entry : getPuzzles()) {
            if (config == null && entry.getUuid().equals(uuid)) config = entry;
        }
        history.remove(active);
        if (config != null) {
            PuzzleItem item = PuzzleItem.create(config, metaDataPath, rotation, 100, durationSec);
            if (item != null) history.add(item);
        }
        this.coins += coins;
        this.stars += stars;
        save();
    }

    public synchronized void addCoins(int coins) {
        this.coins += coins;
        save();
    }

    public synchronized int getCoins() {
        return coins;
    }

    public synchronized int getStars() {
        return stars;
    }

    /**
     * False unless a purchase stored it.
     */
    public synchronized boolean isAdFree() {
        return adFree;
    }

    /**
     * Ads for this user: not ad-free, from the third launch on, not a low-memory device.
     */
    public boolean isAdsActive() {
        return !isAdFree() && PrefsStore.getInstance(appContext).getInt("appUsageCounter", 0) >= 3 && !AppUtils.isLowMemoryDevice();
    }

    private synchronized void save() {
        try {
            JSONArray entries = new JSONArray();
            for (PuzzleItem item : history) entries.put(item.toJson());
            JSONArray server = new JSONArray();
            for (PuzzleConfig config : remote) server.put(config.toJson());
            JSONObject json = new JSONObject().put("coins", coins).put("stars", stars).put("adFree", adFree)
                    .put("remote", server).put("history", entries);
            File file = getFile();
            File temp = new File(file.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!temp.renameTo(file)) AppUtils.logDebug("PuzzleRepository", "save failed");
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }
}
