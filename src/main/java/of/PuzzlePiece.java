package of;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lf.AppUtils;

/**
 * One jigsaw piece, or a group of connected pieces that moves as one item. x and y place its
 * bitmap on the board; rotation turns it about the bitmap's centre.
 */
public class PuzzlePiece {
    public final int id;
    public final int row;
    public final int column;
    public final boolean edge;
    /**
     * The board size the piece was cut for.
     */
    public final int boardWidth;
    public final int boardHeight;
    public float x;
    public float y;
    public int rotation;
    public boolean locked;
    private final Path path;
    private final Bitmap picture;
    private final Rect bounds;
    private final int areaLeft;
    private final int areaTop;
    private final List<PuzzlePiece> pieces = new ArrayList<>();
    private Bitmap bitmap;

    public PuzzlePiece(int id, int row, int column, boolean edge, Path path, Bitmap picture, Rect bounds, int areaLeft, int areaTop, int boardWidth, int boardHeight) {
        this.id = id;
        this.row = row;
        this.column = column;
        this.edge = edge;
        this.path = path;
        this.picture = picture;
        this.bounds = bounds;
        this.areaLeft = areaLeft;
        this.areaTop = areaTop;
        this.boardWidth = boardWidth;
        this.boardHeight = boardHeight;
        pieces.add(this);
    }

    /**
     * One item of the given items' pieces, lying as the first item lies.
     */
    public static PuzzlePiece join(List<PuzzlePiece> items) {
        PuzzlePiece first = items.get(0);
        Path union = new Path();
        Rect bounds = new Rect();
        List<PuzzlePiece> all = new ArrayList<>();
        for (PuzzlePiece item : items) {
            union.op(item.path, Path.Op.UNION);
            bounds.union(item.bounds);
            all.addAll(item.pieces);
        }
        Collections.sort(all, new Comparator<PuzzlePiece>() {
            @Override
            public int compare(PuzzlePiece a, PuzzlePiece b) {
                return a.id - b.id;
            }
        });
        PuzzlePiece group = new PuzzlePiece(all.get(0).id, first.row, first.column, false, union, first.picture, bounds, first.areaLeft, first.areaTop, first.boardWidth, first.boardHeight);
        group.pieces.clear();
        group.pieces.addAll(all);
        group.x = first.x + bounds.left - first.bounds.left;
        group.y = first.y + bounds.top - first.bounds.top;
        for (PuzzlePiece item : items) group.locked |= item.locked;
        return group;
    }

    /**
     * The item's picture cut by its outline, with a thin line inside the outline.
     */
    public synchronized Bitmap getBitmap() {
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.translate(-bounds.left, -bounds.top);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new BitmapShader(picture, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            canvas.drawPath(path, paint);
            canvas.clipPath(path);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.5f);
            paint.setColor(0x70000000);
            canvas.drawPath(path, paint);
        }
        return bitmap;
    }

    /**
     * Where the item lies when solved, in board coordinates.
     */
    public Rect getTargetArea() {
        Rect rect = new Rect(bounds);
        rect.offset(areaLeft, areaTop);
        return rect;
    }

    public List<PuzzlePiece> getPieces() {
        return pieces;
    }

    public boolean contains(PuzzlePiece piece) {
        for (PuzzlePiece p : pieces) {
            if (p.id == piece.id) return true;
        }
        return false;
    }

    /**
     * True when a piece of this item borders a piece of the other.
     */
    public boolean isNeighbour(PuzzlePiece other) {
        for (PuzzlePiece a : pieces) {
            for (PuzzlePiece b : other.pieces) {
                if (Math.abs(a.row - b.row) + Math.abs(a.column - b.column) == 1) return true;
            }
        }
        return false;
    }

    public void moveToTarget() {
        x = areaLeft + bounds.left;
        y = areaTop + bounds.top;
        rotation = 0;
    }

    /**
     * True when the board point lies on an opaque pixel of the item as drawn.
     */
    public boolean hitTest(float px, float py) {
        Bitmap bmp = getBitmap();
        double angle = Math.toRadians(-rotation);
        float dx = px - x - bmp.getWidth() / 2f;
        float dy = py - y - bmp.getHeight() / 2f;
        int lx = (int) (dx * Math.cos(angle) - dy * Math.sin(angle) + bmp.getWidth() / 2f);
        int ly = (int) (dx * Math.sin(angle) + dy * Math.cos(angle) + bmp.getHeight() / 2f);
        return lx >= 0 && ly >= 0 && lx < bmp.getWidth() && ly < bmp.getHeight() && Color.alpha(bmp.getPixel(lx, ly)) > 16;
    }

    /**
     * The saved-state record: {"p": [piece ids], "x", "y", "r": rotation, "l": locked}.
     */
    public JSONObject toRecord() {
        try {
            JSONArray ids = new JSONArray();
            for (PuzzlePiece piece : pieces) ids.put(piece.id);
            return new JSONObject().put("p", ids).put("x", Math.round(x)).put("y", Math.round(y)).put("r", rotation).put("l", locked);
        } catch (Exception ex) {
            AppUtils.logException(ex);
            return null;
        }
    }

    /**
     * The item of a record, of the pieces (indexed by id) not yet used; null when none is left.
     */
    public static PuzzlePiece fromRecord(JSONObject record, List<PuzzlePiece> pieces, List<PuzzlePiece> used) {
        JSONArray ids = record != null ? record.optJSONArray("p") : null;
        List<PuzzlePiece> parts = new ArrayList<>();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            int id = ids.optInt(i, -1);
            if (id >= 0 && id < pieces.size() && !used.contains(pieces.get(id))) parts.add(pieces.get(id));
        }
        if (parts.isEmpty()) return null;
        used.addAll(parts);
        PuzzlePiece item = parts.size() == 1 ? parts.get(0) : join(parts);
        item.x = record.optInt("x", 0);
        item.y = record.optInt("y", 0);
        item.rotation = (record.optInt("r", 0) / 90 % 4 + 4) % 4 * 90;
        item.locked = record.optBoolean("l", false);
        if (item.locked) item.moveToTarget();
        return item;
    }

    public static JSONArray readRecords(String path) {
        try {
            return path != null && new File(path).isFile() ? new JSONArray(AppUtils.readText(null, path)) : null;
        } catch (Exception ex) {
            AppUtils.logException(ex);
            return null;
        }
    }

    /**
     * Writes the records of the items; the caller takes the snapshot before it reads the path, so
     * a container released meanwhile writes all of its items or nothing. False without a path.
     */
    public static boolean writeItems(PuzzlePiece[] snapshot, String path) {
        if (path == null) return false;
        JSONArray records = new JSONArray();
        for (PuzzlePiece item : snapshot) records.put(item.toRecord());
        writeRecords(path, records);
        return true;
    }

    public static void writeRecords(String path, JSONArray records) {
        if (path == null) return;
        AppUtils.createParentFolders(path);
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(records.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }
}
