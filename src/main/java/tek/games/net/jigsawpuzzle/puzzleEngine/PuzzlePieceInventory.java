/*
 * Keeps the pieces not yet on the board as a scrolling list. The all list holds every piece; the
 * inner adapter's items list is the subset that passes the edge and bounding-box filters, rebuilt
 * by filter whenever all or a filter changes. Most changes to all go through changed, which marks
 * the state unsaved, refilters and reports count changes to the move listener. Saved state is one
 * file whose path init computes from the board's saved-state folder, so init must run before
 * saving or loading.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lf.AppUtils;
import lf.PieceBuilder;
import of.PuzzlePiece;
import tek.games.net.jigsawpuzzle.ui.components.DragContainer;
import tek.games.net.jigsawpuzzle.ui.components.PieceListener;
import tek.games.net.jigsawpuzzle.ui.components.PieceView;

/**
 * The strip of pieces not yet on the board; the adapter shows those that pass the filters (edge
 * pieces only, target inside a board rect). State: piece records in puzzleInventory.tmp.
 */
public class PuzzlePieceInventory extends RecyclerView {
    private final PieceAdapter adapter = new PieceAdapter();
    /**
     * A copy-on-write list lets filter and the counters iterate a snapshot while other calls
     * change the list.
     */
    private final List<PuzzlePiece> all = new CopyOnWriteArrayList<>();
    private PieceListener.PieceMoveListener moveListener;
    private OnItemDragEndWithNoOwnerListener noOwnerListener;
    private DragContainer dragContainer;
    /**
     * Volatile so a path set by init or cleared by release is seen by any thread that saves or
     * loads.
     */
    private volatile String statePath;
    private boolean edgeFilter;
    private Rect boundingBox;
    /**
     * Set by every change through changed, cleared only by a successful write or a load.
     */
    private boolean unsaved;

    public PuzzlePieceInventory(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
        setAdapter(adapter);
    }

    private static String getStatePath(Context context, String metaDataPath, boolean rotationEnabled, String puzzleUuid) {
        // The file sits in the same folder the board uses for this puzzle, rotation setting and
        // id.
        return PuzzleBoardView.getSavedStateFolder(context, metaDataPath, rotationEnabled, puzzleUuid) + "/puzzleInventory.tmp";
    }

    public static boolean savedStateExists(Context context, String metaDataPath, boolean rotationEnabled, String puzzleUuid) {
        return new File(getStatePath(context, metaDataPath, rotationEnabled, puzzleUuid)).isFile();
    }

    public static void deleteSavedState(Context context, String metaDataPath, boolean rotationEnabled, String puzzleUuid) {
        AppUtils.deleteFile(getStatePath(context, metaDataPath, rotationEnabled, puzzleUuid));
    }

    public void init(DragContainer dragContainer, String metaDataPath, String imagePath, String puzzleUuid, boolean rotationEnabled, PieceListener.PieceMoveListener listener) {
        this.dragContainer = dragContainer;
        // Registers itself with the container; saveState later asks the container for the board.
        dragContainer.setInventory(this);
        statePath = getStatePath(getContext(), metaDataPath, rotationEnabled, puzzleUuid);
        moveListener = listener;
    }

    public void setOnItemDragEndWithNoOwnerListener(OnItemDragEndWithNoOwnerListener listener) {
        noOwnerListener = listener;
    }

    /**
     * The new game's pieces, shuffled.
     */
    public void initItems(ArrayList pieces, Context context) {
        // Copied first so the shuffle does not reorder the caller's list.
        List<PuzzlePiece> list = new ArrayList<PuzzlePiece>(pieces);
        Collections.shuffle(list);
        replaceAll(list);
    }

    private void replaceAll(List<PuzzlePiece> list) {
        // The count is taken before clearing so the report compares old and new sizes.
        int before = all.size();
        all.clear();
        all.addAll(list);
        changed(before, true);
    }

    /**
     * Refilters, redraws and reports a changed count.
     */
    private void changed(int before, boolean notify) {
        unsaved = true;
        adapter.filter();
        // Nothing is reported when notify is false or the size is unchanged, e.g. replacing 10
        // pieces with 10 others.
        if (notify && moveListener != null && before != all.size()) {
            moveListener.onItemCountChanged(before, all.size());
        }
    }

    @Override
    public PieceAdapter getAdapter() {
        return adapter;
    }

    /**
     * All pieces of the inventory, filtered or not (a copy).
     */
    public ArrayList getItems() {
        return new ArrayList<PuzzlePiece>(all);
    }

    public void addItem(int index, PuzzlePiece piece, boolean notify, boolean scrollTo) {
        int before = all.size();
        // The index is clamped into range: -3 becomes 0, and 50 with 12 pieces becomes 12, an
        // append.
        all.add(Math.max(0, Math.min(index, before)), piece);
        changed(before, notify);
        // The position is looked up in the filtered list; a piece filtered out gives -1, which
        // scrolls to the top.
        if (scrollTo) scrollToPosition(Math.max(0, adapter.items.indexOf(piece)));
    }

    public void addItems(ArrayList pieces) {
        int before = all.size();
        for (Object piece : pieces) {
            // Pieces that containsItem already finds are skipped, so repeated calls add nothing
            // twice.
            if (!containsItem((PuzzlePiece) piece)) all.add((PuzzlePiece) piece);
        }
        changed(before, true);
    }

    /**
     * Takes the piece out; its former index, or -1.
     */
    public int removePiece(PuzzlePiece piece) {
        int index = all.indexOf(piece);
        if (index >= 0) {
            all.remove(index);
            // After the removal, size + 1 equals the count before it, so the listener sees the
            // real old count.
            changed(all.size() + 1, true);
        }
        return index;
    }

    public void removeItems(List pieces) {
        int before = all.size();
        all.removeAll(pieces);
        changed(before, true);
    }

    /**
     * A piece dropped outside any owner: to the no-owner listener, or back in at its index.
     */
    public void returnPiece(int index, PuzzlePiece piece) {
        if (noOwnerListener != null) {
            // The listener is told the piece leaves the inventory and was not added to the board.
            noOwnerListener.onItemDragEnd(index, piece, true, false);
        } else {
            addItem(index, piece, true, false);
        }
    }

    public PuzzlePiece getFirstVisibleItem() {
        List<PuzzlePiece> items = adapter.items;
        // The first piece of the filtered list, or null when no piece passes the filters.
        return items.isEmpty() ? null : items.get(0);
    }

    public boolean containsItem(PuzzlePiece piece) {
        for (PuzzlePiece item : all) {
            // Uses each stored item's contains rather than list equality.
            if (item.contains(piece)) return true;
        }
        return false;
    }

    public int getAllItemsCount() {
        return all.size();
    }

    public int getAllInnerItemsCount() {
        int count = 0;
        // Sums the pieces inside each item, e.g. items holding 1 and 3 pieces give 4.
        for (PuzzlePiece item : all) count += item.getPieces().size();
        return count;
    }

    public int getVisibleItemsCount() {
        return adapter.items.size();
    }

    public int getHiddenItemsCount() {
        // Pieces the filters currently hide.
        return all.size() - adapter.items.size();
    }

    public int getEdgeItemsCount() {
        int count = 0;
        for (PuzzlePiece item : all) {
            if (item.edge) count++;
        }
        return count;
    }

    public PieceView findItemAt(float x, float y) {
        View view = findChildViewUnder(x, y);
        // Coordinates are in this view's space; null when no child is there or it is not a
        // PieceView.
        return view instanceof PieceView ? (PieceView) view : null;
    }

    public boolean isEdgeFilterOn() {
        return edgeFilter;
    }

    public void setEdgeFilter(boolean on, boolean animate) {
        edgeFilter = on;
        adapter.filter();
    }

    public boolean hasBoundingBoxFilter() {
        return boundingBox != null;
    }

    /**
     * Shows only pieces whose target centre lies in the rect (board coordinates); null clears.
     */
    public void setBoundingBoxInventoryFilter(Rect rect) {
        // Copied so later changes to the caller's rect do not move the filter.
        boundingBox = rect != null ? new Rect(rect) : null;
        adapter.filter();
    }

    public void setInventoryBackgroundImage(String imagePath) {
        ShapeDrawable drawable = new ShapeDrawable();
        // The tile shader from loadTile paints the whole background shape.
        drawable.getPaint().setShader(PieceBuilder.loadTile(getContext(), imagePath));
        setBackground(drawable);
    }

    public void saveState() {
        PuzzleBoardView board = dragContainer != null ? dragContainer.getBoard() : null;
        // Nothing is written once the board is completed; unsaved clears only when writeItems
        // reports success.
        if ((board == null || !board.isCompleted()) && PuzzlePiece.writeItems(all.toArray(new PuzzlePiece[0]), statePath)) unsaved = false;
    }

    public boolean hasSavedState() {
        // False after release, which clears the path.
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
        // Writes the records directly, without touching the shown pieces or the unsaved flag.
        PuzzlePiece.writeRecords(statePath, pieces);
    }

    /**
     * Puts the saved pieces back in order and rotation: {saved entries, pieces placed}.
     */
    public int[] loadSavedState(ArrayList pieces, Context context) {
        JSONArray records = getRawPuzzlePiecesFromSavedState();
        // No readable records gives {0, 0} and leaves the list untouched.
        if (records == null) return new int[]{0, 0};
        List<PuzzlePiece> list = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            // fromRecord resolves each record against the given pieces and appends what it finds,
            // so the two returned counts can differ, e.g. {20, 18}.
            PuzzlePiece.fromRecord(records.optJSONObject(i), pieces, list);
        }
        replaceAll(list);
        // replaceAll marked the state unsaved, but the list now matches the file, so the flag is
        // reset.
        unsaved = false;
        return new int[]{records.length(), list.size()};
    }

    /**
     * Empties the strip; later saves write nothing.
     */
    public void release() {
        statePath = null;
        // Cleared directly rather than through changed, so nothing is refiltered or reported.
        all.clear();
        adapter.items.clear();
        dragContainer = null;
        moveListener = null;
        noOwnerListener = null;
    }

    public interface OnItemDragEndWithNoOwnerListener {
        void onItemDragEnd(int itemId, PuzzlePiece item, boolean removeFromInventory, boolean addedToBoard);
    }

    /**
     * The shown pieces.
     */
    public class PieceAdapter extends RecyclerView.Adapter<PieceAdapter.Holder> {
        /**
         * The filtered pieces, in the same order as all.
         */
        private final List<PuzzlePiece> items = new CopyOnWriteArrayList<>();

        public List<PuzzlePiece> getItems() {
            return items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void removeItem(int index, boolean notify) {
            // Removes by position here and by equality from all, bypassing changed, so unsaved and
            // the count report are left as they were.
            all.remove(items.remove(index));
            if (notify) update();
        }

        /**
         * Rebuilds the visible list from all pieces and the filters.
         */
        void filter() {
            List<PuzzlePiece> visible = new ArrayList<>();
            for (PuzzlePiece piece : all) {
                Rect target = piece.getTargetArea();
                // A piece is shown only if it passes both filters: edge-only when that is on, and
                // its target centre inside the rect when one is set.
                if ((!edgeFilter || piece.edge) && (boundingBox == null || boundingBox.contains(target.centerX(), target.centerY()))) {
                    visible.add(piece);
                }
            }
            items.clear();
            items.addAll(visible);
            update();
        }

        private void update() {
            // notifyDataSetChanged must run on the main thread, so calls from other threads are
            // posted to it.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                notifyDataSetChanged();
            } else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            PieceView view = new PieceView(parent.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            PieceView view = (PieceView) holder.itemView;
            // Holders are reused, so each bind sets the piece for this position and forces a
            // redraw.
            view.piece = items.get(position);
            view.invalidate();
        }

        class Holder extends RecyclerView.ViewHolder {
            Holder(View view) {
                super(view);
            }
        }
    }
}
