package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import of.PuzzlePiece;
import tek.games.net.jigsawpuzzle.ui.components.DragContainer;
import tek.games.net.jigsawpuzzle.ui.components.PieceListener;
import tek.games.net.jigsawpuzzle.ui.components.PieceView;

/**
 * The strip of pieces not yet on the board. TODO(issue 5/6)
 */
public class PuzzlePieceInventory extends RecyclerView {
    private final PieceAdapter adapter = new PieceAdapter();

    public PuzzlePieceInventory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static boolean savedStateExists(Context context, String metaDataPath, boolean rotationEnabled, String puzzleUuid) {
        return false;
    }

    public static void deleteSavedState(Context context, String metaDataPath, boolean rotationEnabled, String puzzleUuid) {
    }

    public void init(DragContainer dragContainer, String metaDataPath, String imagePath, String puzzleUuid, boolean rotationEnabled, PieceListener.PieceMoveListener listener) {
    }

    public void setOnItemDragEndWithNoOwnerListener(OnItemDragEndWithNoOwnerListener listener) {
    }

    public void initItems(ArrayList pieces, Context context) {
    }

    @Override
    public PieceAdapter getAdapter() {
        return adapter;
    }

    public ArrayList getItems() {
        return new ArrayList();
    }

    public void addItem(int index, PuzzlePiece piece, boolean notify, boolean scrollTo) {
    }

    public void addItems(ArrayList pieces) {
    }

    public boolean containsItem(PuzzlePiece piece) {
        return false;
    }

    public int getAllItemsCount() {
        return 0;
    }

    public int getAllInnerItemsCount() {
        return 0;
    }

    public int getVisibleItemsCount() {
        return 0;
    }

    public int getHiddenItemsCount() {
        return 0;
    }

    public int getEdgeItemsCount() {
        return 0;
    }

    public PieceView findItemAt(float x, float y) {
        return null;
    }

    public boolean isEdgeFilterOn() {
        return false;
    }

    public void setEdgeFilter(boolean on, boolean animate) {
    }

    public boolean hasBoundingBoxFilter() {
        return false;
    }

    public void setBoundingBoxInventoryFilter(Rect rect) {
    }

    public void setInventoryBackgroundImage(String imagePath) {
    }

    public void saveState() {
    }

    public boolean hasSavedState() {
        return false;
    }

    public boolean hasUnsavedState() {
        return false;
    }

    public void clearSavedState() {
    }

    public JSONArray getRawPuzzlePiecesFromSavedState() {
        return null;
    }

    public void setFixedPuzzlePiecesAndSaveState(JSONArray pieces) {
    }

    /**
     * {saved entries found, pieces placed}.
     */
    public int[] loadSavedState(ArrayList pieces, Context context) {
        return new int[]{0, 0};
    }

    public void release() {
    }

    public interface OnItemDragEndWithNoOwnerListener {
        void onItemDragEnd(int itemId, PuzzlePiece item, boolean removeFromInventory, boolean addedToBoard);
    }

    /**
     * The visible pieces of the strip.
     */
    public class PieceAdapter extends RecyclerView.Adapter<PieceAdapter.Holder> {
        private final List<PuzzlePiece> items = new ArrayList<>();

        public List<PuzzlePiece> getItems() {
            return items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void removeItem(int index, boolean notify) {
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(new PieceView(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
        }

        class Holder extends RecyclerView.ViewHolder {
            Holder(View view) {
                super(view);
            }
        }
    }
}
