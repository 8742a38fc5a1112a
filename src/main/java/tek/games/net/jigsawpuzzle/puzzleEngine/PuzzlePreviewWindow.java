package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The small preview of the picture with the visible board area. TODO(issue 7)
 */
public class PuzzlePreviewWindow extends FrameLayout {

    public PuzzlePreviewWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(Rect puzzleArea, PreviewListener listener) {
    }

    public void setImage(Bitmap bitmap, float sizeScale, float screenScale, int cropLeft, int cropTop) {
    }

    public void setScale(float sizeScale, float screenScale) {
    }

    public void setZoomBoundingBox(Rect rect) {
    }

    public boolean hasImage() {
        return false;
    }

    public void show() {
    }

    public void hide() {
    }

    public void release() {
    }

    public interface PreviewListener {
        void onPreviewClicked();
    }
}
