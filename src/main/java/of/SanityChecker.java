package of;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import lf.AppUtils;

/**
 * Checks a saved inventory/board pair (arrays of PuzzlePiece records) against the built pieces
 * and repairs it: every piece once, known ids only, board positions inside the board.
 */
public class SanityChecker {
    private final int pieceCount;
    private final int boardWidth;
    private final int boardHeight;
    private final JSONArray[] saved;
    private Result inventoryResult = new Result(null);
    private Result boardResult = new Result(null);

    public SanityChecker(ArrayList pieces, JSONArray inventoryJson, JSONArray boardJson) {
        pieceCount = pieces.size();
        boardWidth = pieceCount > 0 ? ((PuzzlePiece) pieces.get(0)).boardWidth : 0;
        boardHeight = pieceCount > 0 ? ((PuzzlePiece) pieces.get(0)).boardHeight : 0;
        saved = new JSONArray[]{boardJson != null ? boardJson : new JSONArray(), inventoryJson != null ? inventoryJson : new JSONArray()};
    }

    public boolean hasSavedData() {
        return saved[0].length() > 0 || saved[1].length() > 0;
    }

    /**
     * True for a piece missing from both, in both or twice, an unknown id, or a board position
     * outside the board.
     */
    public boolean needsRepair() {
        int[] seen = new int[pieceCount];
        for (int c = 0; c < 2; c++) {
            for (int i = 0; i < saved[c].length(); i++) {
                JSONObject record = saved[c].optJSONObject(i);
                JSONArray ids = record != null ? record.optJSONArray("p") : null;
                if (ids == null) return true;
                for (int j = 0; j < ids.length(); j++) {
                    int id = ids.optInt(j, -1);
                    if (id < 0 || id >= pieceCount || seen[id]++ > 0) return true;
                }
                int x = record.optInt("x", -1);
                int y = record.optInt("y", -1);
                if (c == 0 && (x < 0 || y < 0 || x >= boardWidth || y >= boardHeight)) return true;
            }
        }
        for (int count : seen) {
            if (count == 0) return true;
        }
        return false;
    }

    /**
     * Keeps the first record of each piece (board before inventory), drops unknown ids, clamps
     * board positions into the board, turns pieces upright when rotation was off and puts missing
     * pieces into the inventory. True when that gave a consistent pair.
     */
    public boolean repair(int boardWidth, int boardHeight, boolean wasRotationEnabled) {
        if (pieceCount == 0 || boardWidth <= 0 || boardHeight <= 0) return false;
        try {
            boolean[] used = new boolean[pieceCount];
            JSONArray[] results = {new JSONArray(), new JSONArray()};
            for (int c = 0; c < 2; c++) {
                for (int i = 0; i < saved[c].length(); i++) {
                    JSONObject record = saved[c].optJSONObject(i);
                    JSONArray ids = record != null ? record.optJSONArray("p") : null;
                    JSONArray kept = new JSONArray();
                    for (int j = 0; ids != null && j < ids.length(); j++) {
                        int id = ids.optInt(j, -1);
                        if (id >= 0 && id < pieceCount && !used[id]) {
                            used[id] = true;
                            kept.put(id);
                        }
                    }
                    int rotation = wasRotationEnabled && record != null ? record.optInt("r", 0) : 0;
                    if (c == 0 && kept.length() > 0) {
                        results[0].put(new JSONObject().put("p", kept).put("x", Math.max(0, Math.min(boardWidth - 1, record.optInt("x", 0))))
                                .put("y", Math.max(0, Math.min(boardHeight - 1, record.optInt("y", 0)))).put("r", rotation).put("l", record.optBoolean("l", false)));
                    }
                    for (int j = 0; c == 1 && j < kept.length(); j++) {
                        results[1].put(new JSONObject().put("p", new JSONArray().put(kept.getInt(j))).put("r", rotation));
                    }
                }
            }
            for (int id = 0; id < pieceCount; id++) {
                if (!used[id]) results[1].put(new JSONObject().put("p", new JSONArray().put(id)).put("r", 0));
            }
            boardResult = new Result(results[0]);
            inventoryResult = new Result(results[1]);
            return true;
        } catch (Exception ex) {
            AppUtils.logException(ex);
            return false;
        }
    }

    public Result getInventoryResult() {
        return inventoryResult;
    }

    public Result getBoardResult() {
        return boardResult;
    }

    /**
     * The repaired records of one container; null before a repair.
     */
    public static class Result {
        private final JSONArray records;

        Result(JSONArray records) {
            this.records = records;
        }

        public JSONArray toJson() {
            return records;
        }
    }
}
