package nf;

import org.json.JSONObject;

/**
 * One entry of the puzzle history: a puzzle played in one cut and rotation, active (progress
 * 1..99) or finished (100). Stored as {"puzzle": {catalog entry}, "metaDataPath", "rotation",
 * "pieces", "progress", "duration" (seconds), "time" (epoch ms of the last change)}.
 */
public class PuzzleItem {
    private final JSONObject json;

    public PuzzleItem(JSONObject json) {
        this.json = json;
    }

    public static PuzzleItem create(PuzzleConfig config, String metaDataPath, boolean rotation, int progress, long durationSec) {
        try {
            JSONObject json = new JSONObject();
            json.put("puzzle", new JSONObject(config.serialize()));
            json.put("metaDataPath", metaDataPath).put("rotation", rotation);
            json.put("pieces", lf.PuzzleSizeHelper.getPieceCount(metaDataPath));
            json.put("progress", progress).put("duration", durationSec).put("time", System.currentTimeMillis());
            return new PuzzleItem(json);
        } catch (Exception e) {
            return null;
        }
    }

    public JSONObject toJson() {
        return json;
    }

    public PuzzleConfig getConfig() {
        return PuzzleConfig.fromJson(json.optJSONObject("puzzle"));
    }

    public String getPuzzleId() {
        JSONObject puzzle = json.optJSONObject("puzzle");
        return puzzle != null ? puzzle.optString("id", "") : "";
    }

    public String getUuid() {
        PuzzleConfig config = getConfig();
        return config != null ? config.getUuid() : "";
    }

    public String getMetaDataPath() {
        return json.optString("metaDataPath", "");
    }

    public int getPieceCount() {
        return json.optInt("pieces", 0);
    }

    public boolean isRotating() {
        return json.optBoolean("rotation", false);
    }

    public int getProgress() {
        return json.optInt("progress", 0);
    }

    public boolean isFinished() {
        return getProgress() >= 100;
    }

    /**
     * Play time in seconds.
     */
    public long getDuration() {
        return json.optLong("duration", 0);
    }

    public long getTime() {
        return json.optLong("time", 0);
    }

    /**
     * True for the same puzzle, cut and rotation.
     */
    public boolean matches(String uuid, String metaDataPath, boolean rotation) {
        return getUuid().equals(uuid) && getMetaDataPath().equals(metaDataPath) && isRotating() == rotation;
    }
}
