package tek.games.net.jigsawpuzzle.ui.activities;

import androidx.fragment.app.FragmentActivity;

/**
 * Shows an interstitial, then the game. TODO(issue 9)
 */
public class TransientInterstitialActivity extends FragmentActivity {
}
