package wf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * The cells of the history grid. TODO(issue 8)
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.Holder> {
    private List puzzles;

    public HistoryAdapter(List puzzles, int itemWidth, int itemHeight, Context context, HistoryItemListener listener) {
        this.puzzles = puzzles;
    }

    public void setItemSize(int itemWidth, int itemHeight) {
    }

    public void setPuzzles(List puzzles) {
        this.puzzles = puzzles;
    }

    @Override
    public int getItemCount() {
        return puzzles != null ? puzzles.size() : 0;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(new View(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public Holder(View view) {
            super(view);
        }
    }
}
