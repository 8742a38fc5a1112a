package uf;

import android.content.Context;

/**
 * A slider for the preview window's share of the screen. TODO(issue 7)
 */
public class ZoomPreviewDialog {

    public ZoomPreviewDialog(Context context, long hideAfterMs, boolean leftHanded, ZoomPreviewListener listener) {
    }

    public static int getSavedScreenPercent(Context context) {
        return 25;
    }

    public void show() {
    }

    public interface ZoomPreviewListener {
        void onScreenPercentChanged(int newScreenPercent);
    }
}
