package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.view.View;

import of.PuzzlePiece;

/**
 * A piece's cell in the inventory strip. TODO(issue 5)
 */
public class PieceView extends View {
    public PuzzlePiece piece;

    public PieceView(Context context) {
        super(context);
    }

    public void startDrag(PuzzlePiece piece, boolean leftHanded, int handleSize) {
    }
}
