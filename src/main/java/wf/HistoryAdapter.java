/*
 * Binds saved puzzle history to fixed-size grid cells in a RecyclerView. Each bind casts the list
 * entry to PuzzleItem, sizes the cell, fills the piece and progress texts, loads the thumbnail
 * through ImageLoader and routes the three buttons to the HistoryItemListener. setItemSize and
 * setPuzzles swap state and rebind every cell.
 */
package wf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import nf.PuzzleItem;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import u2.ImageLoader;

/**
 * The cells of the history grid, itemWidth x itemHeight each: one per PuzzleItem with its
 * thumbnail, piece count, rotation and progress or finished mark, and its new game, save and
 * share buttons.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.Holder> {
    private final Context context;
    private final HistoryItemListener listener;
    /**
     * An untyped list whose entries must be PuzzleItem, since onBindViewHolder casts each one;
     * null is allowed and counts as empty.
     */
    private List puzzles;
    private int itemWidth;
    private int itemHeight;

    public HistoryAdapter(List puzzles, int itemWidth, int itemHeight, Context context, HistoryItemListener listener) {
        this.puzzles = puzzles;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.context = context;
        this.listener = listener;
    }

    public void setItemSize(int itemWidth, int itemHeight) {
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        // A full rebind is needed because the size is applied to each cell only while binding.
        notifyDataSetChanged();
    }

    public void setPuzzles(List puzzles) {
        this.puzzles = puzzles;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return puzzles != null ? puzzles.size() : 0;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_puzzle_history, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final PuzzleItem item = (PuzzleItem) puzzles.get(position);
        // Setting the size on every bind makes a recycled cell pick up the current itemWidth and
        // itemHeight.
        holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(itemWidth, itemHeight));
        // The rotation wording is inserted into the pieces text, next to the piece count.
        String rotation = context.getString(item.isRotating() ? R.string.history_rotating : R.string.history_not_rotating);
        holder.pieces.setText(context.getString(R.string.history_pieces, item.getPieceCount(), rotation));
        holder.progress.setText(item.isFinished() ? context.getString(R.string.history_finished) : context.getString(R.string.history_progress, item.getProgress()));
        ImageLoader.with(context).load(item.getConfig(), holder.thumbnail, itemWidth, new ResultCallback() {
            @Override
            public void onResult(Object result) {
                // A null result means no image was loaded for this item, and it is reported to the
                // listener with the item bound here.
                if (result == null) listener.onImageNotFound(item);
            }
        });
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One listener serves all three buttons and tells them apart by id; any view that
                // is neither the new-game nor the save button is taken as share.
                if (view.getId() == R.id.btnHistoryNewGame) listener.onNewGame(item);
                else if (view.getId() == R.id.btnHistorySave) listener.onSave(item);
                else listener.onShare(item);
            }
        };
        holder.newGame.setOnClickListener(click);
        holder.save.setOnClickListener(click);
        holder.share.setOnClickListener(click);
    }

    public static class Holder extends RecyclerView.ViewHolder {
        /**
         * The views are found once per inflated cell and reused on every rebind.
         */
        final ImageView thumbnail;
        final TextView pieces;
        final TextView progress;
        final View newGame;
        final View save;
        final View share;

        public Holder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.imgHistoryThumbnail);
            pieces = view.findViewById(R.id.txtHistoryPieces);
            progress = view.findViewById(R.id.txtHistoryProgress);
            newGame = view.findViewById(R.id.btnHistoryNewGame);
            save = view.findViewById(R.id.btnHistorySave);
            share = view.findViewById(R.id.btnHistoryShare);
        }
    }
}
