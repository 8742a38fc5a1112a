package uf;

import android.content.Context;
import android.widget.CheckBox;

import tek.games.net.jigsawpuzzle.R;

/**
 * A yes/no question with a "never again" box, by default whether to lock the board's panning.
 * The buttons report "Positive" or "Negative" with the box's state; a tap beside it cancels.
 */
public class PanLockDialog extends ActionDialog {

    public PanLockDialog(Context context, int theme, PanLockListener listener) {
        this(context, theme, R.string.pan_lock_question, R.drawable.ic_lock_screen_white_48dp, new Answer(listener));
    }

    protected PanLockDialog(Context context, int theme, int messageRes, int iconRes, Answer answer) {
        super(context, theme, answer);
        setup(-1, iconRes, messageRes, R.string.yes_sure, R.drawable.ic_check_gold_48dp, R.string.cancel, R.drawable.ic_close_white_48dp, -1, -1);
        answer.neverAgain = new CheckBox(getBody().getContext());
        answer.neverAgain.setText(R.string.never_again);
        getBody().addView(answer.neverAgain);
    }

    static class Answer implements ActionDialogListener {
        private final PanLockListener listener;
        private CheckBox neverAgain;

        Answer(PanLockListener listener) {
            this.listener = listener;
        }

        @Override
        public void onActionSelected(String tag) {
            listener.onButtonClicked(tag, neverAgain.isChecked());
        }

        @Override
        public void onCancelled() {
            listener.onCancelled();
        }
    }

    public interface PanLockListener {
        void onCancelled();

        void onButtonClicked(String returnCode, boolean neverAgain);
    }
}
