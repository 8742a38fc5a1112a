package uf;

import android.content.Context;

/**
 * TODO(issue 7)
 */
public class PieceHintDialog {

    public PieceHintDialog(Context context, int theme, PieceHintListener listener) {
    }

    public void show() {
    }

    public void dismiss() {
    }

    public void setHintCount(int hints) {
    }

    public void closeWithCallback(tek.games.net.jigsawpuzzle.ui.components.ResultCallback callback) {
    }

    public interface PieceHintListener {
        void onCancelled();

        void onButtonClicked(String returnCode, boolean neverAgain);
    }
}
