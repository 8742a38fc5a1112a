package lf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Random;

import of.PuzzlePiece;

/**
 * Cuts the puzzle image into jigsaw pieces by the cut metadata ("columns", "rows", "h": rows x
 * (columns-1), 1 = the tab of the edge between (r,c) and (r,c+1) sticks out of the left piece,
 * "v": (rows-1) x columns, 1 = the tab sticks out of the upper piece downward).
 */
public class PieceBuilder {
    /**
     * One tab as cubic segments: a start point, then three points a segment, (along, across) in
     * edge units; symmetric, so the reversed list traces the same curve.
     */
    private static final float[] TAB = {0, 0, 0.12f, 0, 0.24f, 0, 0.36f, 0, 0.40f, 0, 0.42f, 0.04f, 0.40f, 0.08f,
            0.36f, 0.14f, 0.32f, 0.25f, 0.50f, 0.25f, 0.68f, 0.25f, 0.64f, 0.14f, 0.60f, 0.08f,
            0.58f, 0.04f, 0.60f, 0, 0.64f, 0, 0.76f, 0, 0.88f, 0, 1, 0};
    private static final float TAB_HEIGHT = 0.25f;

    /**
     * One piece per cell, ids row-major, the picture filling innerRect (board coordinates);
     * withShadow renders the outlined bitmaps now; rotate turns pieces by random quarter turns.
     */
    public static ArrayList<PuzzlePiece> buildPieces(Context context, String metaDataPath, String imagePath, Rect outerRect, Rect innerRect, boolean withShadow, boolean rotate) {
        JSONObject meta = AppUtils.loadJsonObject(context, metaDataPath, null);
        int columns = meta.optInt("columns");
        int rows = meta.optInt("rows");
        JSONArray h = meta.optJSONArray("h");
        JSONArray v = meta.optJSONArray("v");
        Bitmap picture = loadPicture(context, imagePath, innerRect.width(), innerRect.height());
        float cellWidth = (float) picture.getWidth() / columns;
        float cellHeight = (float) picture.getHeight() / rows;
        float size = Math.min(cellWidth, cellHeight);
        int margin = (int) Math.ceil(size * TAB_HEIGHT) + 2;
        Random random = new Random();
        ArrayList<PuzzlePiece> pieces = new ArrayList<>();
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                float x0 = c * cellWidth;
                float y0 = r * cellHeight;
                float x1 = (c + 1) * cellWidth;
                float y1 = (r + 1) * cellHeight;
                Path path = new Path();
                path.moveTo(x0, y0);
                edge(path, x0, y0, x1, y0, 0, r > 0 ? v.optJSONArray(r - 1).optInt(c) : 0, size, false);
                edge(path, x1, y0, x1, y1, c < columns - 1 ? h.optJSONArray(r).optInt(c) : 0, 0, size, false);
                edge(path, x0, y1, x1, y1, 0, r < rows - 1 ? v.optJSONArray(r).optInt(c) : 0, size, true);
                edge(path, x0, y0, x0, y1, c > 0 ? h.optJSONArray(r).optInt(c - 1) : 0, 0, size, true);
                path.close();
                Rect bounds = new Rect((int) Math.floor(x0) - margin, (int) Math.floor(y0) - margin, (int) Math.ceil(x1) + margin, (int) Math.ceil(y1) + margin);
                boolean edgePiece = r == 0 || c == 0 || r == rows - 1 || c == columns - 1;
                PuzzlePiece piece = new PuzzlePiece(r * columns + c, r, c, edgePiece, path, picture, bounds, innerRect.left, innerRect.top, outerRect.width(), outerRect.height());
                piece.rotation = rotate ? random.nextInt(4) * 90 : 0;
                if (withShadow) piece.getBitmap();
                pieces.add(piece);
            }
        }
        return pieces;
    }

    /**
     * Appends the edge from (ax, ay) to (bx, by) (or back, when reversed) with a tab bulging by
     * (dirX, dirY) when that is not zero.
     */
    private static void edge(Path path, float ax, float ay, float bx, float by, int dirX, int dirY, float size, boolean reverse) {
        if (dirX == 0 && dirY == 0) {
            path.lineTo(reverse ? ax : bx, reverse ? ay : by);
            return;
        }
        int n = TAB.length / 2;
        float[] points = new float[TAB.length];
        for (int i = 0; i < n; i++) {
            int j = reverse ? n - 1 - i : i;
            float along = TAB[j * 2];
            float across = TAB[j * 2 + 1] * size;
            points[i * 2] = ax + along * (bx - ax) + across * dirX;
            points[i * 2 + 1] = ay + along * (by - ay) + across * dirY;
        }
        for (int i = 1; i + 2 < n; i += 3) {
            path.cubicTo(points[i * 2], points[i * 2 + 1], points[i * 2 + 2], points[i * 2 + 3], points[i * 2 + 4], points[i * 2 + 5]);
        }
    }

    /**
     * A background tile image, repeated; null when it can't be read.
     */
    public static Shader loadTile(Context context, String path) {
        Bitmap tile = AppUtils.decodeBitmap(context, path, AppUtils.readImageSize(context, path)[0], Bitmap.Config.ARGB_8888);
        return tile != null ? new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT) : null;
    }

    /**
     * The image scaled to cover width x height, centred and cropped.
     */
    public static Bitmap loadPicture(Context context, String imagePath, int width, int height) {
        int[] size = AppUtils.readImageSize(context, imagePath);
        float scale = Math.max((float) width / size[0], (float) height / size[1]);
        Bitmap scaled = AppUtils.decodeBitmap(context, imagePath, Math.max(width, Math.round(size[0] * scale)), Bitmap.Config.ARGB_8888);
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(picture).drawBitmap(scaled, (width - scaled.getWidth()) / 2f, (height - scaled.getHeight()) / 2f, new Paint(Paint.FILTER_BITMAP_FLAG));
        return picture;
    }
}
