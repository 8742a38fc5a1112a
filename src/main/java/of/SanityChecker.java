package of;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * Checks a saved inventory/board pair against the built pieces and repairs it. TODO(issue 6)
 */
public class SanityChecker {

    public SanityChecker(ArrayList pieces, JSONArray inventoryJson, JSONArray boardJson) {
    }

    public boolean hasSavedData() {
        return false;
    }

    public boolean needsRepair() {
        return false;
    }

    public boolean repair(int boardWidth, int boardHeight, boolean wasRotationEnabled) {
        return false;
    }

    public Result getInventoryResult() {
        return new Result();
    }

    public Result getBoardResult() {
        return new Result();
    }

    /**
     * The repaired records of one container.
     */
    public static class Result {
        public JSONArray toJson() {
            return null;
        }
    }
}
