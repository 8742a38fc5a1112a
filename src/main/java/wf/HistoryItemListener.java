package wf;

import nf.PuzzleItem;

/**
 * Actions of one cell of the history grid.
 */
public interface HistoryItemListener {
    void onNewGame(PuzzleItem puzzleItem);

    void onImageNotFound(PuzzleItem puzzleItem);

    void onSave(PuzzleItem puzzleItem);

    void onShare(PuzzleItem puzzleItem);
}
