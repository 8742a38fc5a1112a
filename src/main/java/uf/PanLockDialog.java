package uf;

import android.content.Context;

/**
 * TODO(issue 7)
 */
public class PanLockDialog {

    public PanLockDialog(Context context, int theme, PanLockListener listener) {
    }

    public void show() {
    }

    public void dismiss() {
    }

    public interface PanLockListener {
        void onCancelled();

        void onButtonClicked(String returnCode, boolean neverAgain);
    }
}
