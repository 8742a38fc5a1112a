package uf;

import android.content.Context;

import tek.games.net.jigsawpuzzle.ui.components.ThemeOption;

/**
 * The board background themes. TODO(issue 7)
 */
public class BackgroundThemeDialog {

    public BackgroundThemeDialog(Context context, boolean leftHanded, BackgroundThemeListener listener) {
    }

    public ThemeOption getSelectedTheme() {
        return null;
    }

    public void show() {
    }

    public void release() {
    }

    public interface BackgroundThemeListener {
        void onThemeSelected(ThemeOption theme);
    }
}
