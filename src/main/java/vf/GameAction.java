package vf;

/**
 * The actions of the play screen's main and options menus.
 */
public enum GameAction {
    SWEEP, SCATTER, AUTO_PLAY, PREVIEW_IMAGE, GHOST_IMAGE, BACKGROUND_IMAGE, MUSIC_SOUND, MAGIC_ZOOM,
    TUTORIAL, SHARE, RATE, HOME, EXIT
}
