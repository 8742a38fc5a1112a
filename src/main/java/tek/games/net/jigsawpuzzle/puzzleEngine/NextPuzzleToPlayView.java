/*
 * Rebuilds all its content each time the runnable from show fires: a strip of labelled thumbnail
 * cells in a HorizontalScrollView, plus an optional close label pinned to the end. Each game cell
 * carries its PuzzleItem as its tag, which onClick uses to tell game cells from the close label.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import lf.AppUtils;
import nf.PuzzleConfig;
import nf.PuzzleItem;

/**
 * The strip of recent puzzles shown after a finished game: the PuzzleItem entries whose image is
 * local. Tapping one starts its game and closes this screen; the X closes the strip.
 */
public class NextPuzzleToPlayView extends FrameLayout implements View.OnClickListener {

    public NextPuzzleToPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xE0101820);
    }

    /**
     * Each element of puzzles must be a PuzzleItem, since build casts it; the view turns visible
     * only when the runnable runs, delayMs later.
     */
    public void show(long delayMs, final ArrayList puzzles, boolean animate, long hideAfterMs, boolean showTitle, final boolean showClose) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                build(puzzles, showClose);
                setVisibility(VISIBLE);
            }
        }, delayMs);
    }

    private void build(ArrayList puzzles, boolean showClose) {
        Context context = getContext();
        // Clearing first lets show run again without stacking old strips.
        removeAllViews();
        int pad = AppUtils.dpToPx(context, 8);
        int size = AppUtils.dpToPx(context, 96);
        LinearLayout strip = new LinearLayout(context);
        // The wide right padding keeps the last cell clear of the close label, which is five pads
        // wide.
        strip.setPadding(pad, pad, pad * 5, pad);
        for (Object entry : puzzles) {
            PuzzleItem item = (PuzzleItem) entry;
            PuzzleConfig config = item.getConfig();
            // Entries without a config or without a local image get no cell.
            if (config == null || !config.hasLocalImage(context)) continue;
            // The label reads the title, then the piece count, with " · N%" only for progress
            // above zero; e.g. a 100-piece puzzle at 45 reads "100 · 45%".
            TextView cell = label(config.getTitle() + "\n" + item.getPieceCount() + (item.getProgress() > 0 ? " · " + item.getProgress() + "%" : ""));
            // Mystery puzzles show no thumbnail; others are decoded with the cell size and
            // RGB_565.
            Bitmap thumbnail = config.isMystery() ? null : AppUtils.decodeBitmap(context, config.getImagePath(context, false), size, Bitmap.Config.RGB_565);
            cell.setCompoundDrawablesWithIntrinsicBounds(null, thumbnail != null ? new BitmapDrawable(getResources(), thumbnail) : null, null, null);
            cell.setPadding(pad, 0, pad, 0);
            cell.setTag(item);
            cell.setOnClickListener(this);
            strip.addView(cell, size + 2 * pad, LayoutParams.MATCH_PARENT);
        }
        HorizontalScrollView scroller = new HorizontalScrollView(context);
        scroller.addView(strip);
        addView(scroller);
        if (showClose) {
            TextView close = label("X");
            close.setOnClickListener(this);
            addView(close, new LayoutParams(pad * 5, pad * 5, Gravity.END));
        }
    }

    private TextView label(String text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setGravity(Gravity.CENTER);
        return label;
    }

    @Override
    public void onClick(View view) {
        if (view.getTag() instanceof PuzzleItem) {
            PuzzleItem item = (PuzzleItem) view.getTag();
            // The game starts before this activity finishes; the cast requires the view's context
            // to be an Activity.
            getContext().startActivity(item.getConfig().createGameIntent(getContext(), item.getMetaDataPath(), item.isRotating()));
            ((Activity) getContext()).finish();
        } else {
            setVisibility(GONE);
        }
    }

    public void release() {
        removeAllViews();
    }
}
