package tek.games.net.jigsawpuzzle.ui.components;

/**
 * Listeners of the piece containers.
 */
public interface PieceListener {
    /**
     * Reports the inventory's item count before and after a change.
     */
    interface PieceMoveListener {
        void onItemCountChanged(int before, int after);
    }
}
