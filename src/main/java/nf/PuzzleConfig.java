package nf;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import lf.AppUtils;
import lf.PuzzleSizeHelper;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayActivity;

/**
 * One puzzle of a catalog (an entry of the templatedPuzzles.json shape: id, uuid, title, image,
 * artist, description, genAi, mystery), and, once created from a play session, the session's
 * facts: whether it is the active game, its rotation, cut (metadata path) and progress percent.
 * The image is a bundled "assets/..." path or the absolute URL of a game-server image.
 */
public class PuzzleConfig {
    private final JSONObject json;

    private PuzzleConfig(JSONObject json) {
        this.json = json;
    }

    public static PuzzleConfig fromJson(JSONObject json) {
        if (json == null || json.optString("id", "").length() == 0) return null;
        return new PuzzleConfig(json);
    }

    /**
     * The config of a play session from its serialized puzzle.
     */
    public static PuzzleConfig create(String puzzleItem, boolean active, boolean rotation, String metaDataPath, int progress) {
        try {
            PuzzleConfig config = fromJson(new JSONObject(puzzleItem));
            if (config != null) {
                config.json.put("active", active).put("rotation", rotation).put("metaDataPath", metaDataPath).put("progress", progress);
            }
            return config;
        } catch (Exception e) {
            AppUtils.logException(e);
            return null;
        }
    }

    /**
     * The config of a history entry: its puzzle in the entry's own cut, rotation and progress,
     * active while unfinished.
     */
    public static PuzzleConfig fromPuzzleItem(PuzzleItem item, Context context) {
        PuzzleConfig config = item != null ? item.getConfig() : null;
        return config != null ? create(config.serialize(), !item.isFinished(), item.isRotating(), item.getMetaDataPath(), item.getProgress()) : null;
    }

    public JSONObject toJson() {
        return json;
    }

    public String serialize() {
        return json.toString();
    }

    public String getId() {
        return json.optString("id", "");
    }

    public String getUuid() {
        return json.optString("uuid", getId());
    }

    public String getTitle() {
        return json.optString("title", "");
    }

    /**
     * The local image: the bundled asset, or the downloaded file "<download dir>/<id>.jpg".
     */
    public String getImagePath(Context context, boolean fullSize) {
        String image = json.optString("image", "");
        if (image.startsWith("assets/")) return image;
        return AppUtils.getDownloadDirectory(context) + "/" + getId() + ".jpg";
    }

    public String getImageUrl() {
        String image = json.optString("image", "");
        return image.startsWith("http://") || image.startsWith("https://") ? image : "";
    }

    public boolean hasLocalImage(Context context) {
        return AppUtils.fileExists(context, getImagePath(context, true));
    }

    public boolean isMystery() {
        return json.optBoolean("mystery", false);
    }

    public String getArtist() {
        return json.optString("artist", "");
    }

    public String getDescription() {
        return json.optString("description", "");
    }

    public int getGenAiFlag() {
        return json.optInt("genAi", -1);
    }

    public boolean isRotating() {
        return json.optBoolean("rotation", false);
    }

    public String getMetaDataPath() {
        return json.optString("metaDataPath", "");
    }

    public int getProgress() {
        return json.optInt("progress", 0);
    }

    /**
     * The intent that opens this puzzle in the game, in the given cut and rotation, with the
     * extras PuzzlePlayActivity reads.
     */
    public Intent createGameIntent(Context context, String metaDataPath, boolean rotation) {
        int[] awards = PuzzleSizeHelper.getAwards(context, PuzzleSizeHelper.getGridSize(metaDataPath));
        Intent intent = new Intent(context, AppUtils.getGameActivityClass(context));
        intent.putExtra("puzzleItem", serialize());
        intent.putExtra("fromHistory", PuzzlePlayActivity.hasSavedState(context, metaDataPath, rotation, getUuid()));
        intent.putExtra("rotationEnabled", rotation);
        intent.putExtra("puzzleUUID", getUuid());
        intent.putExtra("metaDataPath", metaDataPath);
        intent.putExtra("puzzleImagePath", getImagePath(context, true));
        intent.putExtra("puzzleCoinAward", awards[0]);
        intent.putExtra("puzzleStarAward", awards[1]);
        return intent;
    }
}
