package uf;

import android.content.Context;

/**
 * A slider for the ghost image's alpha. TODO(issue 7)
 */
public class BackgroundPreviewDialog {

    public BackgroundPreviewDialog(Context context, long hideAfterMs, boolean leftHanded, BackgroundPreviewListener listener) {
    }

    public static int getSavedAlpha(Context context, boolean forFadeIn) {
        return 0;
    }

    public void show() {
    }

    public interface BackgroundPreviewListener {
        void onAlphaChanged(int newAlpha);
    }
}
