package tek.games.net.jigsawpuzzle.ui.activities;

import androidx.fragment.app.FragmentActivity;

import lf.AppUtils;
import nf.PuzzleRepository;
import tek.games.net.jigsawpuzzle.R;

/**
 * Base of the play screen.
 */
public abstract class PuzzlePlayBase extends FragmentActivity {

    /**
     * True when the repository is loaded; otherwise the screen finishes.
     */
    protected boolean isReady() {
        if (PuzzleRepository.isReady()) return true;
        AppUtils.logDebug("PuzzlePlayBase", "repository not ready, leaving");
        finish();
        return false;
    }

    public int getDialogTheme() {
        return R.style.DialogTheme;
    }
}
