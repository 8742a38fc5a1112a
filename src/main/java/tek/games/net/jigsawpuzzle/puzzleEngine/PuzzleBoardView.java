/*
 * Keeps the items in a list whose order is the draw and hit order; place puts locked items at its
 * front and free ones at its end. A touch picks the topmost free item under the finger, drags it
 * once past the touch slop or turns it on a tap, and hands it to place, which snaps, joins and
 * then triggers completion, hints and save requests. init sets the drag container, save path and
 * snap distance that touch handling and place rely on. Play time accrues between resumeGame and
 * pauseGame on the uptime clock.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.SoundPool;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lf.AppUtils;
import lf.PieceBuilder;
import lf.PrefsStore;
import of.PuzzlePiece;
import qf.EventTracker;
import tek.games.net.jigsawpuzzle.ui.components.DragContainer;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * The board (outer rect) with the puzzle area (inner rect) and its items: single pieces or
 * connected groups. An item dropped near its target locks there; neighbours placed right join;
 * one item holding every piece completes the puzzle. State: piece records in puzzleBoard.tmp,
 * the play time so far in puzzleTime.tmp.
 */
public class PuzzleBoardView extends View {
    /**
     * Copy-on-write, so the loops in place and autoStep can change the list while iterating it,
     * and toArray in saveState sees one consistent version.
     */
    private final List<PuzzlePiece> items = new CopyOnWriteArrayList<>();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint tilePaint = new Paint();
    private Rect outerRect = new Rect();
    private Rect innerRect = new Rect();
    private DragContainer dragContainer;
    private String imagePath;
    /**
     * Volatile, so a null set by release is seen by a save on another thread.
     */
    private volatile String statePath;
    private boolean rotationEnabled;
    private int totalPieces;
    private float snapDistance;
    private BoardHintListener hintListener;
    private OnPuzzleBoardCompleteListener completeListener;
    private OnPuzzleBoardSaveRequestListener saveListener;
    private boolean unsaved;
    private boolean completed;
    /**
     * Starts true so the first resumeGame begins timing.
     */
    private boolean paused = true;
    private long playedMs;
    private long startTime;
    private int rotationHints;
    private Bitmap picture;
    private Bitmap ghost;
    private boolean ghostOn;
    private int ghostFrom;
    private int ghostTo;
    private long fadeStart;
    private long fadeMs;
    private Rect highlight;
    private long highlightUntil;
    private long blinkMs;
    private SoundPool soundPool;
    private PuzzlePiece touched;
    /**
     * Offset from the item's top-left to the finger, kept through a drag so the item does not jump
     * under the finger.
     */
    private float grabX;
    private float grabY;
    private boolean moved;

    public PuzzleBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tilePaint.setColor(0xFF2E3B2E);
    }

    /**
     * The folder of one game's saved state:
     * <files>/<metaDataPath with / and . made _>/<rotating|noneRotating>/<uuid with / and . made _>.
     */
    public static String getSavedStateFolder(Context context, String metaDataPath, boolean rotationEnabled, String puzzleUuid) {
        // Both parts have / and . replaced by _, so e.g. "p/m.json" becomes the single folder name
        // "p_m_json".
        return AppUtils.getAppFilesFolder(context) + "/" + metaDataPath.replace("/", "_").replace(".", "_")
                + (rotationEnabled ? "/rotating/" : "/noneRotating/") + puzzleUuid.replace("/", "_").replace(".", "_");
    }

    private static String getStatePath(Context context, String metaDataPath, boolean rotationEnabled, String puzzleUuid) {
        return getSavedStateFolder(context, metaDataPath, rotationEnabled, puzzleUuid) + "/puzzleBoard.tmp";
    }

    /**
     * The play time so far (ms) saved with a game beside its board state, 0 when none is.
     */
    public static long getSavedPlayTime(Context context, String metaDataPath, boolean rotationEnabled, String puzzleUuid) {
        return readPlayTime(getStatePath(context, metaDataPath, rotationEnabled, puzzleUuid));
    }

    private static String getPlayTimePath(String statePath) {
        // The time file sits in the same folder as the board file; a null state path gives null,
        // which readRecords turns into no records.
        return statePath != null ? new File(statePath).getParent() + "/puzzleTime.tmp" : null;
    }

    private static long readPlayTime(String statePath) {
        JSONArray time = PuzzlePiece.readRecords(getPlayTimePath(statePath));
        // The file holds a one-element JSON array of milliseconds; without it the result is 0.
        return time != null ? time.optLong(0) : 0;
    }

    public static boolean savedStateExists(Context context, String metaDataPath, boolean rotationEnabled, String puzzleUuid) {
        return new File(getStatePath(context, metaDataPath, rotationEnabled, puzzleUuid)).isFile();
    }

    public static void deleteSavedState(Context context, String metaDataPath, boolean rotationEnabled, String puzzleUuid) {
        // Only the board file is deleted; the play time file stays in the folder.
        AppUtils.deleteFile(getStatePath(context, metaDataPath, rotationEnabled, puzzleUuid));
    }

    public void init(DragContainer dragContainer, String metaDataPath, String imagePath, String puzzleUuid, Rect outerRect, Rect innerRect, boolean rotationEnabled, BoardHintListener hintListener) {
        this.dragContainer = dragContainer;
        dragContainer.setBoard(this);
        this.imagePath = imagePath;
        this.outerRect = new Rect(outerRect);
        this.innerRect = new Rect(innerRect);
        this.rotationEnabled = rotationEnabled;
        this.hintListener = hintListener;
        statePath = getStatePath(getContext(), metaDataPath, rotationEnabled, puzzleUuid);
        JSONObject meta = AppUtils.loadJsonObject(getContext(), metaDataPath, "{}");
        // Missing or zero counts become 1, so there is always at least one piece and no division
        // by zero below.
        int columns = Math.max(1, meta.optInt("columns", 1));
        int rows = Math.max(1, meta.optInt("rows", 1));
        totalPieces = columns * rows;
        // Snap distance is 30% of the smaller cell side, but at least 4 dp; e.g. a 1000x800 area
        // cut 10x8 has 100x100 cells and snaps within 30 px.
        snapDistance = Math.max(AppUtils.dpToPx(getContext(), 4), 0.3f * Math.min(innerRect.width() / columns, innerRect.height() / rows));
        requestLayout();
        // resumeGame does nothing without a drag container, which was set just above.
        resumeGame();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(outerRect.width(), outerRect.height());
    }

    public void setOnPuzzleBoardCompleteListener(OnPuzzleBoardCompleteListener listener) {
        completeListener = listener;
    }

    public void setOnPuzzleBoardSaveRequestListener(OnPuzzleBoardSaveRequestListener listener) {
        saveListener = listener;
    }

    public void setItems(ArrayList items) {
        this.items.clear();
        for (Object item : items) this.items.add((PuzzlePiece) item);
        completed = false;
        unsaved = true;
        postInvalidate();
    }

    public int getItemCount() {
        return items.size();
    }

    public int getItemInnerCount() {
        int count = 0;
        for (PuzzlePiece item : items) count += item.getPieces().size();
        return count;
    }

    public PuzzlePiece getItem(int index) {
        return items.get(index);
    }

    public boolean containsItem(PuzzlePiece piece) {
        for (PuzzlePiece item : items) {
            if (item.contains(piece)) return true;
        }
        return false;
    }

    public boolean areAllItemsLocked() {
        for (PuzzlePiece item : items) {
            if (!item.locked) return false;
        }
        return true;
    }

    public boolean isCompleted() {
        return items.size() == 1 && items.get(0).getPieces().size() == totalPieces;
    }

    public Rect getPuzzleTargetArea() {
        return new Rect(innerRect);
    }

    public void onInventoryEmpty() {
        checkCompletion();
    }

    public void pauseGame() {
        if (!paused) {
            // Adds the running stretch to the total; a second pause adds nothing because paused is
            // already set.
            playedMs += SystemClock.uptimeMillis() - startTime;
            paused = true;
        }
        stopMusic(null);
    }

    public void resumeGame() {
        // A completed board, or one before init, neither restarts the clock nor starts music.
        if (completed || dragContainer == null) return;
        if (paused) {
            startTime = SystemClock.uptimeMillis();
            paused = false;
        }
        playMusic();
    }

    /**
     * Play time in milliseconds, pauses left out.
     */
    public long getGamePlayDuration() {
        // E.g. 60000 ms saved plus 5000 ms since the last resume gives 65000.
        return playedMs + (paused ? 0 : SystemClock.uptimeMillis() - startTime);
    }

    public void setBackgroundTheme(String name, String boardImage) {
        tilePaint.setShader(PieceBuilder.loadTile(getContext(), boardImage));
        invalidate();
    }

    public void saveState() {
        // The snapshot is taken before writeItems reads statePath; a completed board or a null
        // path writes nothing and stays unsaved, and the play time is written only after a board
        // write.
        if (!isCompleted() && PuzzlePiece.writeItems(items.toArray(new PuzzlePiece[0]), statePath)) {
            PuzzlePiece.writeRecords(getPlayTimePath(statePath), new JSONArray().put(getGamePlayDuration()));
            unsaved = false;
        }
    }

    public boolean hasSavedState() {
        return statePath != null && new File(statePath).isFile();
    }

    public boolean hasUnsavedState() {
        return unsaved;
    }

    public void clearSavedState() {
        AppUtils.deleteFile(statePath);
    }

    public JSONArray getRawPuzzlePiecesFromSavedState() {
        return PuzzlePiece.readRecords(statePath);
    }

    public void setFixedPuzzlePiecesAndSaveState(JSONArray pieces) {
        // Writes the records as given, with no check against the pieces, and leaves the play time
        // file alone.
        PuzzlePiece.writeRecords(statePath, pieces);
    }

    /**
     * Puts saved items back (place, rotation, lock, group) and the play time so far: {saved
     * entries, pieces placed}.
     */
    public int[] loadSavedState(ArrayList pieces) {
        JSONArray records = getRawPuzzlePiecesFromSavedState();
        // Without a board file nothing is restored and the play time keeps its current value.
        if (records == null) return new int[]{0, 0};
        playedMs = readPlayTime(statePath);
        List<PuzzlePiece> loaded = new ArrayList<>();
        List<PuzzlePiece> used = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            // pieces is indexed by id and used gathers pieces already taken, so a piece named by
            // two records goes to the first; records that yield no piece are dropped.
            PuzzlePiece item = PuzzlePiece.fromRecord(records.optJSONObject(i), pieces, used);
            if (item != null) {
                // Positions are clamped to the current board size, in case the saved ones lie off
                // it.
                keepOnBoard(item);
                loaded.add(item);
            }
        }
        items.clear();
        items.addAll(loaded);
        completed = false;
        unsaved = false;
        postInvalidate();
        // E.g. 12 records that together name 30 distinct known pieces return {12, 30}; duplicate
        // and unknown ids do not count toward the second number.
        return new int[]{records.length(), used.size()};
    }

    private void keepOnBoard(PuzzlePiece item) {
        Bitmap bitmap = item.getBitmap();
        // Keeps the whole unrotated bitmap on the board; a bitmap wider than the board gets x = 0,
        // because max is applied last.
        item.x = Math.max(0, Math.min(item.x, outerRect.width() - bitmap.getWidth()));
        item.y = Math.max(0, Math.min(item.y, outerRect.height() - bitmap.getHeight()));
    }

    /**
     * A piece released at the given window points: taken, centred at the centre point, when the
     * finger is over the visible board.
     */
    public boolean dropFromOutside(PuzzlePiece piece, float fingerX, float fingerY, float centerX, float centerY) {
        View parent = (View) getParent();
        int[] location = new int[2];
        parent.getLocationInWindow(location);
        // The finger is tested against the parent's visible area, and the piece's centre is then
        // tested against the board itself.
        if (completed || !new Rect(0, 0, parent.getWidth(), parent.getHeight()).contains((int) fingerX - location[0], (int) fingerY - location[1])) return false;
        getLocationInWindow(location);
        // Dividing by the scale turns window pixels into board pixels; e.g. at scale 2, a centre
        // 300 px right of the board's origin lands at x = 150.
        float x = (centerX - location[0]) / getScaleX();
        float y = (centerY - location[1]) / getScaleY();
        if (x < 0 || y < 0 || x >= getWidth() || y >= getHeight()) return false;
        Bitmap bitmap = piece.getBitmap();
        piece.x = x - bitmap.getWidth() / 2f;
        piece.y = y - bitmap.getHeight() / 2f;
        piece.locked = false;
        place(piece);
        return true;
    }

    /**
     * An item put down: it locks near its target and joins right-placed neighbours; then the
     * board completes or asks for a hint and a save.
     */
    private void place(PuzzlePiece item) {
        keepOnBoard(item);
        // Taken out first so the join loop cannot match the item with itself; it goes back
        // afterwards, possibly as a new group.
        items.remove(item);
        boolean connected = false;
        // Only an upright item locks, and only within snapDistance of its own target on both axes.
        if (item.rotation == 0 && near(item, 0, 0)) {
            item.moveToTarget();
            item.locked = true;
            connected = true;
        }
        boolean joined = true;
        // Scans again after each join, since a bigger group can reach new neighbours; it stops
        // once a full scan finds no fit.
        while (joined) {
            joined = false;
            for (PuzzlePiece other : items) {
                if (fits(item, other)) {
                    // The neighbour goes first, so the group lies where the neighbour lies and
                    // takes the lowest piece id; a locked side makes the group locked, and it is
                    // pulled onto its target.
                    item = PuzzlePiece.join(Arrays.asList(other, item));
                    if (item.locked) item.moveToTarget();
                    items.remove(other);
                    joined = true;
                    connected = true;
                    break;
                }
            }
        }
        // Locked items go to the front of the list and free ones to the end, on top.
        if (item.locked) {
            items.add(0, item);
        } else {
            items.add(item);
        }
        unsaved = true;
        invalidate();
        EventTracker.getInstance(getContext()).track(connected ? "piece_connect" : "piece_drop", 0);
        // A drop that completes the board skips the hint and save requests.
        if (checkCompletion()) return;
        if (hintListener != null) {
            // Each placement of a turned item raises the rotation hint step by one.
            if (rotationEnabled && item.rotation != 0) hintListener.onRotationHintRequest(++rotationHints);
            int locked = 0;
            for (PuzzlePiece each : items) {
                if (each.locked) locked += each.getPieces().size();
            }
            // piecesLeft counts pieces outside locked items; e.g. 100 pieces with a locked group
            // of 40 gives 60.
            hintListener.onHintRequest(dragContainer.getInventory().getFirstVisibleItem(), totalPieces - locked, totalPieces, connected);
        }
        if (saveListener != null) saveListener.onSaveRequest();
    }

    /**
     * Both upright, neighbours, and lying as they lie in the picture.
     */
    private boolean fits(PuzzlePiece a, PuzzlePiece b) {
        Rect target = b.getTargetArea();
        // b's offset from its own target is applied to a's target, so a fits when it is shifted
        // like b within the snap distance; e.g. b lying 10 px right of its target lets a join 10
        // px right of its own.
        return a.rotation == 0 && b.rotation == 0 && a.isNeighbour(b) && near(a, b.x - target.left, b.y - target.top);
    }

    /**
     * True when the item lies within the snap distance of its target moved by (dx, dy).
     */
    private boolean near(PuzzlePiece item, float dx, float dy) {
        Rect target = item.getTargetArea();
        return Math.abs(item.x - target.left - dx) < snapDistance && Math.abs(item.y - target.top - dy) < snapDistance;
    }

    private boolean checkCompletion() {
        // The rest runs once per completion; only setItems and loadSavedState clear completed.
        if (completed || !isCompleted()) return false;
        completed = true;
        PuzzlePiece last = items.get(0);
        last.moveToTarget();
        last.locked = true;
        postInvalidate();
        // Freezes the play time and stops the music; completed then keeps resumeGame from
        // restarting either.
        pauseGame();
        if (completeListener != null) completeListener.onPuzzleBoardComplete(last);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touched = null;
            // Searches from the end of the list, the top of the stack, so the visible top item
            // wins; locked items and a completed board take no touch.
            for (int i = items.size() - 1; i >= 0 && touched == null && !completed; i--) {
                if (!items.get(i).locked && items.get(i).hitTest(x, y)) touched = items.get(i);
            }
            // Returning false on a miss lets the gesture go to views below.
            if (touched == null) return false;
            // Moving the touched item to the end keeps it on top while dragged.
            items.remove(touched);
            items.add(touched);
            grabX = x - touched.x;
            grabY = y - touched.y;
            moved = false;
            dragContainer.setBoardDragging(true);
            return true;
        }
        if (touched == null) return false;
        // Until moved is set, the item sits at its start, so this is the finger's distance from
        // the down point, scaled to screen pixels to compare with the touch slop; once set, moved
        // stays true for the gesture.
        moved |= Math.hypot(x - grabX - touched.x, y - grabY - touched.y) * getScaleX() > ViewConfiguration.get(getContext()).getScaledTouchSlop();
        if (moved) {
            touched.x = x - grabX;
            touched.y = y - grabY;
            invalidate();
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            PuzzlePiece item = touched;
            touched = null;
            dragContainer.setBoardDragging(false);
            // A tap that never passed the slop turns the item a quarter turn clockwise when
            // rotation is on; a cancel or a drag does not turn it, and both still go through
            // place.
            if (!moved && rotationEnabled && action == MotionEvent.ACTION_UP) item.rotation = (item.rotation + 90) % 360;
            place(item);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), tilePaint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x40000000);
        canvas.drawRect(innerRect, paint);
        if (ghost != null) {
            // ghostAlpha also asks for the next frame while a fade runs.
            paint.setAlpha(ghostAlpha());
            canvas.drawBitmap(ghost, null, innerRect, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(0x80FFFFFF);
        canvas.drawRect(innerRect, paint);
        paint.setColor(0xFF000000);
        // Pass 0 draws locked items and pass 1 free ones, so free items appear above locked ones
        // whatever the list order.
        for (int pass = 0; pass < 2; pass++) {
            for (PuzzlePiece item : items) {
                if (item.locked == (pass == 0)) {
                    Bitmap bitmap = item.getBitmap();
                    canvas.save();
                    canvas.rotate(item.rotation, item.x + bitmap.getWidth() / 2f, item.y + bitmap.getHeight() / 2f);
                    canvas.drawBitmap(bitmap, item.x, item.y, paint);
                    canvas.restore();
                }
            }
        }
        long now = SystemClock.uptimeMillis();
        if (highlight != null && now < highlightUntil) {
            paint.setStrokeWidth(AppUtils.dpToPx(getContext(), 3));
            // While blinking, the colour swaps every blinkMs; e.g. with 200 it is faint for
            // 200..399 of each 400 ms of uptime.
            paint.setColor(blinkMs > 0 && now / blinkMs % 2 == 1 ? 0x60FFC107 : 0xFFFFC107);
            canvas.drawRect(highlight, paint);
            // Redraws keep coming, at least 16 ms apart, until highlightUntil passes.
            postInvalidateDelayed(Math.max(16, blinkMs));
        }
    }

    /**
     * Loaded once at the puzzle area's size and cached for previews and the ghost.
     */
    private synchronized Bitmap getPicture() {
        if (picture == null) {
            picture = PieceBuilder.loadPicture(getContext(), imagePath, innerRect.width(), innerRect.height());
        }
        return picture;
    }

    /**
     * The puzzle picture as it fills the puzzle area, scaled by 1 / sampleSize.
     */
    public Bitmap getPreviewBitmap(int sampleSize) {
        Bitmap source = getPicture();
        // Each side is divided by sampleSize, with a floor of 1; e.g. an 800x600 picture at 3
        // gives 266x200.
        return Bitmap.createScaledBitmap(source, Math.max(1, source.getWidth() / sampleSize), Math.max(1, source.getHeight() / sampleSize), true);
    }

    public int[] getPreviewCropOffset(int sampleSize) {
        // The area's board offset at the same scale, e.g. left 90 at sampleSize 3 gives 30.
        return new int[]{innerRect.left / sampleSize, innerRect.top / sampleSize};
    }

    /**
     * The ghost image: the picture drawn faintly in the puzzle area.
     */
    public void showBackgroundPreview(int alpha, int sampleSize) {
        ghost = getPreviewBitmap(Math.max(1, sampleSize));
        ghostOn = true;
        fadeGhost(alpha, 0);
    }

    public void setBackgroundPreviewAlpha(int alpha) {
        fadeGhost(alpha, 0);
    }

    public void fadeInBackgroundPreview(long durationMs, int alpha) {
        // An existing ghost bitmap is reused; otherwise a half-size one is made.
        if (ghost == null) ghost = getPreviewBitmap(2);
        ghostOn = true;
        fadeGhost(alpha, durationMs);
    }

    public void hideBackgroundPreview(long durationMs) {
        ghostOn = false;
        fadeGhost(0, durationMs);
    }

    public boolean isBackgroundPreviewOn() {
        return ghostOn;
    }

    private void fadeGhost(int alpha, long durationMs) {
        // The new fade starts from the alpha shown now, so reversing mid-fade does not jump.
        ghostFrom = ghostAlpha();
        ghostTo = alpha;
        fadeStart = SystemClock.uptimeMillis();
        fadeMs = durationMs;
        invalidate();
    }

    private int ghostAlpha() {
        long time = SystemClock.uptimeMillis() - fadeStart;
        // A zero duration gives the target at once; e.g. fading 0 to 160 over 400 ms gives 80 at
        // 200 ms.
        if (time >= fadeMs) return ghostTo;
        postInvalidateOnAnimation();
        return (int) (ghostFrom + (ghostTo - ghostFrom) * time / fadeMs);
    }

    /**
     * Loops the chosen track (inGameBackgroundMusicTrack, else the first of assets/music), copied
     * to the cache for SoundPool, while isInGameBackgroundMusicOn.
     */
    public void playMusic() {
        Context context = getContext();
        // A live pool means a track is already loading or playing, so repeated calls start nothing
        // new.
        if (soundPool != null || !PrefsStore.getInstance(context).getBoolean("isInGameBackgroundMusicOn", true)) return;
        try {
            String track = PrefsStore.getInstance(context).getString("inGameBackgroundMusicTrack", "");
            if (track.length() == 0) {
                String[] files = context.getAssets().list("music");
                if (files == null || files.length == 0) return;
                track = "assets/music/" + files[0];
            }
            // Every / in the asset path becomes _, giving one flat cache file per track.
            String path = context.getCacheDir() + "/" + track.replace('/', '_');
            if (!new File(path).isFile()) AppUtils.copyAsset(context, track, path);
            soundPool = new SoundPool.Builder().setMaxStreams(1).build();
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                    // The pool check ignores a late load from a pool that stopMusic has already
                    // released; loop -1 repeats it without end.
                    if (status == 0 && pool == soundPool) pool.play(sampleId, 0.6f, 0.6f, 1, -1, 1f);
                }
            });
            soundPool.load(path, 1);
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    public void stopMusic(ResultCallback callback) {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        if (callback != null) callback.onResult(true);
    }

    /**
     * Gives the free (unlocked, single) pieces back to the callback, off the board.
     */
    public void sweep(ResultCallback callback, boolean animate, boolean leftHanded) {
        ArrayList<PuzzlePiece> free = new ArrayList<>();
        for (PuzzlePiece item : items) {
            if (!item.locked && item.getPieces().size() == 1) free.add(item);
        }
        items.removeAll(free);
        unsaved = true;
        invalidate();
        if (callback != null) callback.onResult(free);
        // A save is requested only when something was taken, though the board is marked unsaved
        // either way.
        if (!free.isEmpty() && saveListener != null) saveListener.onSaveRequest();
    }

    /**
     * Takes the pieces out of the inventory and spreads them over the area (board coordinates).
     */
    public void scatter(List items, Rect area, boolean leftHanded) {
        List<PuzzlePiece> pieces = new ArrayList<PuzzlePiece>(items);
        if (pieces.isEmpty()) return;
        // Pieces leave the inventory before joining the board, so none is in both.
        dragContainer.getInventory().removeItems(pieces);
        Rect bounds = new Rect(area);
        // The area is cut to the board; an area wholly off it falls back to the whole board.
        if (!bounds.intersect(0, 0, outerRect.width(), outerRect.height())) bounds.set(0, 0, outerRect.width(), outerRect.height());
        // The grid follows the area's shape; e.g. 12 pieces on 600x300 give ceil(sqrt(24)) = 5
        // columns and 3 rows of 120x100 cells.
        int columns = (int) Math.ceil(Math.sqrt(pieces.size() * (float) bounds.width() / Math.max(1, bounds.height())));
        int rows = (pieces.size() + columns - 1) / columns;
        float cellWidth = (float) bounds.width() / columns;
        float cellHeight = (float) bounds.height() / rows;
        for (int i = 0; i < pieces.size(); i++) {
            PuzzlePiece piece = pieces.get(i);
            Bitmap bitmap = piece.getBitmap();
            // Each centre falls at a random point in the middle 40% of its cell; keepOnBoard then
            // pulls the bitmap fully onto the board.
            piece.x = bounds.left + (i % columns + 0.3f + 0.4f * (float) Math.random()) * cellWidth - bitmap.getWidth() / 2f;
            piece.y = bounds.top + (i / columns + 0.3f + 0.4f * (float) Math.random()) * cellHeight - bitmap.getHeight() / 2f;
            piece.locked = false;
            keepOnBoard(piece);
            this.items.add(piece);
        }
        unsaved = true;
        invalidate();
        if (saveListener != null) saveListener.onSaveRequest();
    }

    /**
     * Called on a worker thread: posts one step per piece through the handler, each putting a
     * free item of the board at its target, until the board completes.
     */
    public void autoPlay(Handler handler, boolean animate) {
        // One step per piece, 150 ms apart when animated, else 40 ms; steps left over once groups
        // form find nothing free and do nothing.
        for (int i = 1; i <= totalPieces; i++) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    autoStep();
                }
            }, i * (animate ? 150L : 40L));
        }
    }

    private void autoStep() {
        for (PuzzlePiece item : items) {
            if (!item.locked && !completed) {
                // The item is set on its target first, so place locks it and joins its locked
                // neighbours.
                item.moveToTarget();
                place(item);
                return;
            }
        }
    }

    /**
     * Marks the target place of the piece for 15 durations, blinking when animated; the callback
     * gets true when it is shown.
     */
    public void showPieceLocation(PuzzlePiece piece, int durationMs, boolean animate, ResultCallback callback) {
        highlight = piece != null ? piece.getTargetArea() : null;
        // The mark lasts 15 times durationMs; blinking swaps at least every 50 ms.
        highlightUntil = SystemClock.uptimeMillis() + durationMs * 15L;
        blinkMs = animate ? Math.max(50, durationMs) : 0;
        invalidate();
        if (callback != null) callback.onResult(highlight != null);
    }

    /**
     * Stops the music; later saves write nothing.
     */
    public void release() {
        // The path is cleared first, so a save racing with release finds no path.
        statePath = null;
        stopMusic(null);
        items.clear();
        dragContainer = null;
        hintListener = null;
        completeListener = null;
        saveListener = null;
    }

    public interface BoardHintListener {
        void onRotationHintRequest(int step);

        boolean onHintRequest(PuzzlePiece piece, int piecesLeft, int totalPieces, boolean justConnected);
    }

    public interface OnPuzzleBoardCompleteListener {
        boolean onPuzzleBoardComplete(PuzzlePiece lastPiece);
    }

    public interface OnPuzzleBoardSaveRequestListener {
        void onSaveRequest();
    }
}
