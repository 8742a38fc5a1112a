package nf;

import android.content.Context;

import org.json.JSONObject;

/**
 * One puzzle of a catalog (an entry of the templatedPuzzles.json shape), and, once created from a
 * play session, the history facts of that session: cut, rotation and progress.
 * TODO(issue 3/4): fields and JSON shape.
 */
public class PuzzleConfig {

    public static PuzzleConfig fromJson(JSONObject json) {
        return null;
    }

    /**
     * The config of a play session: the serialized puzzle, whether it is the active game, its
     * rotation, cut (metadata path) and progress percent.
     */
    public static PuzzleConfig create(String puzzleItem, boolean active, boolean rotation, String metaDataPath, int progress) {
        return null;
    }

    public static PuzzleConfig fromPuzzleItem(PuzzleItem item, Context context) {
        return null;
    }

    public String serialize() {
        return "";
    }

    public String getId() {
        return "";
    }

    public String getUuid() {
        return "";
    }

    public String getImagePath(Context context, boolean fullSize) {
        return "";
    }

    public String getImageUrl() {
        return "";
    }

    public boolean hasLocalImage(Context context) {
        return false;
    }

    public boolean isMystery() {
        return false;
    }

    public String getArtist() {
        return "";
    }

    public String getDescription() {
        return "";
    }

    public int getGenAiFlag() {
        return -1;
    }
}
