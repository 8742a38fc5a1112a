package tek.games.net.jigsawpuzzle.ui.activities;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of the play screen. TODO(issue 5/7)
 */
public abstract class PuzzlePlayBase extends FragmentActivity {

    protected boolean isReady() {
        return true;
    }

    public int getDialogTheme() {
        return 0;
    }
}
