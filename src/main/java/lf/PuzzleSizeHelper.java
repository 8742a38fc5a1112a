package lf;

import android.content.Context;

/**
 * Facts of the cuts: the awards of a grid size such as "7x5". TODO(issue 3)
 */
public class PuzzleSizeHelper {
    /**
     * {coins, stars} of the cut.
     */
    public static int[] getAwards(Context context, String gridSize) {
        return new int[]{0, 0};
    }
}
