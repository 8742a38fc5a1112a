package lf;

import android.content.Context;
import android.graphics.Rect;

import java.util.ArrayList;

import of.PuzzlePiece;

/**
 * Cuts the puzzle image into jigsaw pieces by the cut metadata. TODO(issue 5)
 */
public class PieceBuilder {
    public static ArrayList<PuzzlePiece> buildPieces(Context context, String metaDataPath, String imagePath, Rect outerRect, Rect innerRect, boolean withShadow, boolean rotate) {
        return new ArrayList<>();
    }
}
