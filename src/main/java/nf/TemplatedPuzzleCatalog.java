/*
 * Builds a catalog from the "puzzles" array of a JSON object, keeping each entry that
 * PuzzleConfig.fromJson turns into a config and skipping those it turns into null.
 */
package nf;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A catalog file (templatedPuzzles.json shape): {"puzzles": [entry, ...]}.
 */
public class TemplatedPuzzleCatalog {
    private final List<PuzzleConfig> puzzles = new ArrayList<>();

    public static TemplatedPuzzleCatalog fromJson(JSONObject json) {
        JSONArray entries = json != null ? json.optJSONArray("puzzles") : null;
        // A null object, or a missing or non-array "puzzles" key, gives no catalog at all; an
        // empty array gives an empty catalog.
        if (entries == null) return null;
        TemplatedPuzzleCatalog catalog = new TemplatedPuzzleCatalog();
        for (int i = 0; i < entries.length(); i++) {
            PuzzleConfig config = PuzzleConfig.fromJson(entries.optJSONObject(i));
            if (config != null) catalog.puzzles.add(config);
        }
        return catalog;
    }

    public List<PuzzleConfig> getPuzzles() {
        return puzzles;
    }
}
