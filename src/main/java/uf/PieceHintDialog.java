package uf;

import android.content.Context;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * Offers to show where a piece goes, with the number of stored hints and a "never again" box.
 */
public class PieceHintDialog extends PanLockDialog {

    public PieceHintDialog(Context context, int theme, PieceHintListener listener) {
        super(context, theme, R.string.piece_hint_question, R.drawable.ic_extension_white_48dp, new Answer(listener));
    }

    public void setHintCount(int hints) {
        setMessageText(getBody().getContext().getString(R.string.piece_hint_question, hints));
    }

    public void closeWithCallback(ResultCallback callback) {
        dismiss();
        callback.onResult(true);
    }

    public interface PieceHintListener extends PanLockListener {
    }
}
