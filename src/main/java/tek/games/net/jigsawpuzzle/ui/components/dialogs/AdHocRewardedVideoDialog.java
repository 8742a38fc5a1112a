package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;

import jf.AdManager;

/**
 * Rewarded video offers: their ad is prepared ahead (AdManager.showRewarded shows it).
 */
public class AdHocRewardedVideoDialog {
    public static void preload(Context context) {
        AdManager.getInstance(context).prepareRewarded(null, null);
    }
}
