/*
 * Watches touches on the inventory strip through a TouchCallback. ACTION_DOWN records the start
 * point and asks the callback for the piece under the finger, and later moves decide whether that
 * piece is handed back through onPieceSelected. Every event except the selecting move returns
 * false, which leaves the events to the strip so it can still scroll.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import lf.AppUtils;

/**
 * Tells a drag out of the inventory from a scroll of the strip: a finger that goes down on a piece
 * and moves towards the board selects the piece; other moves scroll.
 */
public class TouchHandler implements View.OnTouchListener {
    private final TouchSide side;
    private final TouchCallback callback;
    private final int slop;
    private final int handleSize;
    private PieceView pieceView;
    private float downX;
    private float downY;

    public TouchHandler(Context context, TouchSide side, TouchCallback callback) {
        this.side = side;
        this.callback = callback;
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        handleSize = AppUtils.dpToPx(context, 20);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                pieceView = callback.findPieceAt(event);
                // Not consumed, so the strip also sees the down and can scroll.
                return false;
            case MotionEvent.ACTION_MOVE:
                if (pieceView == null) return false;
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                // Requires a horizontal move past the touch slop in the board's direction that is
                // larger than the vertical move; with slop 8 on the RIGHT side, dx 12 and dy 5
                // qualify, while dx -12 does not.
                boolean towardsBoard = (side == TouchSide.LEFT ? dx < -slop : dx > slop) && Math.abs(dx) > Math.abs(dy);
                // getBoardBounds is compared with raw screen coordinates, so a drag that reaches
                // the board selects the piece even without a clear horizontal move.
                if (towardsBoard || callback.getBoardBounds().contains(event.getRawX(), event.getRawY())) {
                    PieceView selected = pieceView;
                    // Cleared before the callback, so later moves of the same gesture cannot
                    // select the piece again.
                    pieceView = null;
                    callback.onPieceSelected(selected, handleSize);
                    return true;
                }
                // A vertical move past the slop counts as a scroll and gives up the piece for the
                // rest of this gesture.
                if (Math.abs(dy) > slop) pieceView = null;
                return false;
            default:
                // Up, cancel and any other action end the gesture.
                pieceView = null;
                return false;
        }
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
