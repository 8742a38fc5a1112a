package lf;

import android.content.Context;

import org.json.JSONObject;

/**
 * Facts of the cuts. A cut's metadata lies in "assets/metaData/<columns>x<rows>.json".
 */
public class PuzzleSizeHelper {
    public static final String META_DATA_FOLDER = "assets/metaData/";

    /**
     * {coins, stars} of the cut, from its metadata; {0, 0} for an unknown cut.
     */
    public static int[] getAwards(Context context, String gridSize) {
        JSONObject meta = AppUtils.loadJsonObject(context, getMetaDataPath(gridSize), "");
        return meta != null ? new int[]{meta.optInt("coins", 0), meta.optInt("stars", 0)} : new int[]{0, 0};
    }

    public static String getMetaDataPath(String gridSize) {
        return META_DATA_FOLDER + gridSize + ".json";
    }

    /**
     * "7x5" of "assets/metaData/7x5.json".
     */
    public static String getGridSize(String metaDataPath) {
        String name = metaDataPath.substring(metaDataPath.lastIndexOf('/') + 1);
        return name.endsWith(".json") ? name.substring(0, name.length() - 5) : name;
    }

    public static int getPieceCount(String metaDataPath) {
        try {
            String[] parts = getGridSize(metaDataPath).split("x");
            return Integer.parseInt(parts[0]) * Integer.parseInt(parts[1]);
        } catch (Exception e) {
            return 0;
        }
    }
}
