package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;

/**
 * Rewarded video offers. TODO(issue 9)
 */
public class AdHocRewardedVideoDialog {
    public static void preload(Context context) {
    }
}
