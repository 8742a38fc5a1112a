package uf;

import android.content.Context;

import lf.PrefsStore;
import tek.games.net.jigsawpuzzle.R;

/**
 * A small slider panel for the preview window's share of the screen in percent (stored as
 * inGamePreviewScreenPercent, 15 to 60). It hides itself after the given time without use.
 */
public class ZoomPreviewDialog extends BackgroundPreviewDialog {
    private final ZoomPreviewListener listener;

    public ZoomPreviewDialog(Context context, long hideAfterMs, boolean leftHanded, ZoomPreviewListener listener) {
        super(context, hideAfterMs, leftHanded, R.string.preview_size, "inGamePreviewScreenPercent", 15, 60, getSavedScreenPercent(context));
        this.listener = listener;
    }

    public static int getSavedScreenPercent(Context context) {
        return PrefsStore.getInstance(context).getInt("inGamePreviewScreenPercent", 25);
    }

    @Override
    protected void onValueChanged(int value) {
        listener.onScreenPercentChanged(value);
    }

    public interface ZoomPreviewListener {
        void onScreenPercentChanged(int newScreenPercent);
    }
}
