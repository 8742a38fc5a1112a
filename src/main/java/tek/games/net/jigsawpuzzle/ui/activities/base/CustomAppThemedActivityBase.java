package tek.games.net.jigsawpuzzle.ui.activities.base;

import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of the themed screens (list, history): the themed content frame, loading overlay, progress
 * dialog, messages and sounds. TODO(issue 8)
 */
public abstract class CustomAppThemedActivityBase extends FragmentActivity {

    protected boolean isActivityReady() {
        return true;
    }

    public void setContentWidth(int width) {
    }

    public void setContentHeight(int height) {
    }

    public void setContentMargin(int margin) {
    }

    public void showLoadingOverlay(int fadeMs) {
    }

    public void hideLoadingOverlay(int fadeMs) {
    }

    public void showProgressDialog() {
    }

    public void hideProgressDialog() {
    }

    public void showMessage(int messageRes) {
    }

    public ViewGroup getRootLayout() {
        return null;
    }

    public void playSound(long delayMs, String name) {
    }
}
