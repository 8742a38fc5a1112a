package nf;

/**
 * One entry of the puzzle history: a puzzle played in one cut and rotation, active (progress
 * 1..99) or finished (100). TODO(issue 3/6): fields and JSON shape.
 */
public class PuzzleItem {

    public String getPuzzleId() {
        return "";
    }

    public int getPieceCount() {
        return 0;
    }

    public boolean isRotating() {
        return false;
    }

    /**
     * Play time in seconds.
     */
    public long getDuration() {
        return 0;
    }
}
