package vf;

import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * What the play screen offers to its menus and views.
 */
public interface GameActionListener {
    void onMenuAction(GameAction action);

    void showConfirm(String title, String message, ResultCallback callback);

    void showMessageRes(int resourceId, long duration);

    void showTimedText(String message, long duration);

    void showStatusMessage(String message, int duration);

    void setCompletionMessage(String msg);
}
