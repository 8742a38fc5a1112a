package tek.games.net.jigsawpuzzle.ui.activities;

import tek.games.net.jigsawpuzzle.ui.activities.base.CustomAppThemedActivityBase;

/**
 * The puzzle list. TODO(issue 4)
 */
public class PuzzleListActivity extends CustomAppThemedActivityBase {
}
