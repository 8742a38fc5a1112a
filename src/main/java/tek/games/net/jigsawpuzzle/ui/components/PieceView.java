/*
 * Draws the assigned piece's bitmap centred in a square cell, rotated by the piece's rotation and
 * scaled to fit. startDrag walks up the view tree to the nearest DragContainer and hands it the
 * piece.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewParent;

import of.PuzzlePiece;

/**
 * A piece's square cell in the inventory strip: the piece fitted into it, turned as it lies.
 */
public class PieceView extends View {
    public PuzzlePiece piece;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

    public PieceView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is taken from the width, so the cell is square whatever height the parent offers.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, width);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (piece == null) return;
        Bitmap bitmap = piece.getBitmap();
        // Fits the bitmap's longer side into 88% of the cell width, capped at 2x; a 100 px cell
        // and a 40 px bitmap give min(88/40, 2) = 2.
        float scale = Math.min(getWidth() * 0.88f / Math.max(bitmap.getWidth(), bitmap.getHeight()), 2f);
        canvas.save();
        canvas.translate(getWidth() / 2f, getHeight() / 2f);
        // Rotates about the cell centre, because the canvas was translated there first and the
        // bitmap is drawn centred on the origin.
        canvas.rotate(piece.rotation);
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f, paint);
        canvas.restore();
    }

    /**
     * Hands the piece to the DragContainer around this view, which takes it out of the inventory.
     */
    public void startDrag(PuzzlePiece piece, boolean leftHanded, int handleSize) {
        ViewParent parent = getParent();
        // Climbs ancestors until it reaches a DragContainer or the root; with none found, the drag
        // does nothing.
        while (parent != null && !(parent instanceof DragContainer)) {
            parent = parent.getParent();
        }
        if (parent != null && piece != null) {
            ((DragContainer) parent).setLeftHandedUI(leftHanded);
            ((DragContainer) parent).startDrag(piece, handleSize);
        }
    }
}
