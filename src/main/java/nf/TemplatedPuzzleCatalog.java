package nf;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A catalog file (templatedPuzzles.json shape): an object with a list of puzzle entries.
 * TODO(issue 3)
 */
public class TemplatedPuzzleCatalog {
    private final List<PuzzleConfig> puzzles = new ArrayList<>();

    public static TemplatedPuzzleCatalog fromJson(JSONObject json) {
        return null;
    }

    public List<PuzzleConfig> getPuzzles() {
        return puzzles;
    }
}
