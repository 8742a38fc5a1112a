package uf;

import android.content.Context;
import android.view.ViewGroup;

/**
 * A dialog over the screen's root layout: title, icon, message and up to three buttons tagged
 * "Positive", "Negative" and "Cancel". TODO(issue 8)
 */
public class ActionDialog {

    public ActionDialog(Context context, ViewGroup rootLayout, ActionDialogListener listener) {
    }

    /**
     * Over the activity's content, styled by the dialog theme.
     */
    public ActionDialog(Context context, int theme, ActionDialogListener listener) {
    }

    /**
     * Resource ids; -1 leaves a part out.
     */
    public void setup(int title, int icon, int message, int positiveText, int positiveIcon, int negativeText, int negativeIcon, int cancelText, int cancelIcon) {
    }

    public void setTitleText(String title) {
    }

    public void setMessageText(String message) {
    }

    public void setShowCloseButton(boolean show) {
    }

    public void hideCloseButton() {
    }

    public void hideIcon() {
    }

    public void show() {
    }

    public void dismiss() {
    }

    public interface ActionDialogListener {
        void onActionSelected(String tag);

        void onCancelled();
    }
}
