package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Tells a drag of a piece out of the inventory from a scroll of the strip. TODO(issue 5)
 */
public class TouchHandler implements View.OnTouchListener {

    public TouchHandler(Context context, TouchSide side, TouchCallback callback) {
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return false;
    }

    /**
     * The side of the inventory strip the board lies on.
     */
    public enum TouchSide {
        LEFT, RIGHT
    }

    public interface TouchCallback {
        RectF getBoardBounds();

        void onPieceSelected(PieceView pieceView, int handleSize);

        PieceView findPieceAt(MotionEvent event);
    }
}
