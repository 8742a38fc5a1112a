package of;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * One jigsaw piece, or a group of connected pieces that moves as one item. TODO(issue 5)
 */
public class PuzzlePiece {

    public Bitmap getBitmap() {
        return null;
    }

    /**
     * Where the item lies when solved, in board coordinates.
     */
    public Rect getTargetArea() {
        return null;
    }
}
