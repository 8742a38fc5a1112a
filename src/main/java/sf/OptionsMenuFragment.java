/*
 * Replaces the main menu's items with options, keeping the three CheckBox items in fields so the
 * play screen can set their marks, and stores the magic zoom mark each time that item is clicked.
 */
package sf;

import android.widget.CheckBox;

import lf.PrefsStore;
import tek.games.net.jigsawpuzzle.R;
import vf.GameAction;

/**
 * The play screen's options menu. Preview, ghost image and magic zoom carry a check mark; the
 * magic zoom choice is stored (isInGameMagicZoomOn).
 */
public class OptionsMenuFragment extends MainMenuFragment {
    private CheckBox preview;
    private CheckBox ghostImage;
    private CheckBox magicZoom;

    public static OptionsMenuFragment newInstance(int theme) {
        return withTheme(new OptionsMenuFragment(), theme);
    }

    @Override
    protected void addItems() {
        // getContext is available here because addItems runs from onCreateView, once the fragment
        // is attached.
        preview = (CheckBox) addItem(R.string.menu_preview, GameAction.PREVIEW_IMAGE, new CheckBox(getContext()));
        ghostImage = (CheckBox) addItem(R.string.menu_ghost, GameAction.GHOST_IMAGE, new CheckBox(getContext()));
        addItem(R.string.menu_background, GameAction.BACKGROUND_IMAGE, null);
        addItem(R.string.menu_music, GameAction.MUSIC_SOUND, null);
        magicZoom = (CheckBox) addItem(R.string.menu_magic_zoom, GameAction.MAGIC_ZOOM, new CheckBox(getContext()));
        magicZoom.setChecked(PrefsStore.getInstance(getContext()).getBoolean("isInGameMagicZoomOn", true));
        addItem(R.string.menu_sweep, GameAction.SWEEP, null);
        addItem(R.string.menu_scatter, GameAction.SCATTER, null);
        addItem(R.string.menu_auto_play, GameAction.AUTO_PLAY, null);
    }

    @Override
    protected void onItemClicked(GameAction action) {
        if (action == GameAction.MAGIC_ZOOM) {
            // A CheckBox toggles itself before its click listener runs, so this stores the new
            // mark, as the text "true" or "false".
            PrefsStore.getInstance(getContext()).putValue("isInGameMagicZoomOn", String.valueOf(magicZoom.isChecked()));
        }
    }

    public void checkGhostImage() {
        ghostImage.setChecked(true);
    }

    public void uncheckGhostImage() {
        ghostImage.setChecked(false);
    }

    public void uncheckPreview() {
        preview.setChecked(false);
    }
}
