package tek.games.net.jigsawpuzzle.ui.activities.base;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of the splash screen. TODO(issue 3)
 */
public abstract class FragmentIntroActivityBase extends FragmentActivity {
}
