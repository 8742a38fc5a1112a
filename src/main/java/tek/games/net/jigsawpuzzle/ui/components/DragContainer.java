/*
 * Runs a drag in three parts. startDrag removes a piece from the inventory and remembers its slot;
 * dispatchTouchEvent takes over every touch while the piece is held; drop hands the piece to the
 * board or puts it back. dispatchDraw paints the held piece above the children at the last touch
 * point. The piece is drawn offset from the finger by handleSize, and the board gets both the
 * finger point and that offset point.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import of.PuzzlePiece;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleBoardView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePieceInventory;

/**
 * The play area. A piece taken out of the inventory floats here above the finger at the board's
 * zoom; released over the board it goes there, else back to the inventory.
 */
public class DragContainer extends FrameLayout {
    public boolean mismatchReported = false;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private PuzzleBoardView board;
    private PuzzlePieceInventory inventory;
    private PuzzlePiece dragPiece;
    /**
     * Slot the piece left in the inventory; drop puts it back there.
     */
    private int dragIndex;
    private int handleSize;
    private boolean leftHanded;
    private boolean boardDragging;
    /**
     * Whether the children have had the one cancel event for the current drag.
     */
    private boolean cancelSent;
    private float scale = 1f;
    private float touchX;
    private float touchY;

    public DragContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBoard(PuzzleBoardView board) {
        this.board = board;
    }

    public PuzzleBoardView getBoard() {
        return board;
    }

    public PuzzlePieceInventory getInventory() {
        return inventory;
    }

    public void setInventory(PuzzlePieceInventory inventory) {
        this.inventory = inventory;
    }

    public boolean isDragging() {
        return dragPiece != null || boardDragging;
    }

    public void setBoardDragging(boolean dragging) {
        boardDragging = dragging;
    }

    public void setLeftHandedUI(boolean leftHanded) {
        this.leftHanded = leftHanded;
    }

    public void setZoom(float scale, int offsetX, int offsetY) {
        // Only the scale is kept, so the held piece is drawn at the board's zoom.
        this.scale = scale;
    }

    /**
     * Takes the piece out of the inventory and follows the finger with it.
     */
    public void startDrag(PuzzlePiece piece, int handleSize) {
        // A second startDrag while a piece is held, or one before setInventory, is ignored.
        if (inventory == null || dragPiece != null) return;
        dragIndex = inventory.removePiece(piece);
        dragPiece = piece;
        this.handleSize = handleSize;
        cancelSent = false;
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Kept for every event, so drop and dispatchDraw use the latest point.
        touchX = event.getX();
        touchY = event.getY();
        if (dragPiece == null) {
            return super.dispatchTouchEvent(event);
        }
        // On the first event after startDrag, children get a copy marked ACTION_CANCEL, which ends
        // whatever gesture they were tracking; later events reach only this view.
        if (!cancelSent) {
            cancelSent = true;
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
        }
        int action = event.getActionMasked();
        // Lifting the finger or a cancelled gesture ends the drag.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            drop();
        }
        invalidate();
        return true;
    }

    private void drop() {
        PuzzlePiece piece = dragPiece;
        dragPiece = null;
        int[] location = new int[2];
        getLocationInWindow(location);
        // Board drops take window coordinates, so this view's window position is added to the
        // local touch point.
        float x = location[0] + touchX;
        float y = location[1] + touchY;
        // If there is no board or the board rejects the piece, the piece goes back to its old
        // slot.
        if (board == null || !board.dropFromOutside(piece, x, y, x + liftX(), y - handleSize)) {
            if (inventory != null) inventory.returnPiece(dragIndex, piece);
        }
    }

    private float liftX() {
        // The piece sits half a handle to the left of the finger, or to the right for left-handed
        // play: with handleSize 80, liftX is -40, so the piece is drawn 40 px left of and 80 px
        // above the touch.
        return leftHanded ? handleSize / 2f : -handleSize / 2f;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        PuzzlePiece piece = dragPiece;
        if (piece != null) {
            Bitmap bitmap = piece.getBitmap();
            canvas.save();
            canvas.translate(touchX + liftX(), touchY - handleSize);
            // The order is translate, rotate, then scale: the bitmap is centred on the lifted
            // point, turned about its centre and sized to the board's zoom.
            canvas.rotate(piece.rotation);
            canvas.scale(scale, scale);
            canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f, paint);
            canvas.restore();
        }
    }

    public void release() {
        // Only drops references; a held piece is not returned to the inventory.
        dragPiece = null;
        board = null;
        inventory = null;
    }
}
