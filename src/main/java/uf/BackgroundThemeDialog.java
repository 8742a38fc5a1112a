/*
 * Shows one square tile per background theme and saves the tapped one. Each theme is rebuilt from
 * a "name:number" entry by theme(). The constructor turns the entries into clickable tiles tagged
 * with their ThemeOption. onClick writes the theme's board image path to the preferences before it
 * closes the dialog and notifies the listener, and getSelectedTheme maps the stored path back to a
 * theme.
 */
package uf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import lf.AppUtils;
import lf.PrefsStore;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.ThemeOption;

/**
 * The board background themes, each a board tile and an inventory tile. The stored choice is
 * board_background_image_path; a pick stores it, closes the dialog and reports the theme.
 */
public class BackgroundThemeDialog extends ActionDialog implements View.OnClickListener {
    /**
     * Each entry is a display name and a tile number split at the colon; "Blue:9" gives the files
     * board_tile_9.jpg and inventory_tile_9.jpg.
     */
    private static final String[] NAMES = {"Green:1", "Blue:9", "Brown:16"};
    private final Context context;
    private final BackgroundThemeListener listener;

    public BackgroundThemeDialog(Context context, boolean leftHanded, BackgroundThemeListener listener) {
        super(context, R.style.DialogTheme, null);
        this.context = context;
        this.listener = listener;
        setup(R.string.menu_background, -1, -1, -1, -1, -1, -1, -1, -1);
        LinearLayout row = new LinearLayout(context);
        int size = AppUtils.dpToPx(context, 72);
        for (int i = 0; i < NAMES.length; i++) {
            TextView tile = new TextView(context);
            tile.setText(theme(i).getName());
            // The board tile is decoded at the 72 dp tile size in RGB_565, and the ThemeOption tag
            // is what onClick reads back.
            tile.setBackground(new BitmapDrawable(context.getResources(), AppUtils.decodeBitmap(context, theme(i).getBoardImage(), size, Bitmap.Config.RGB_565)));
            tile.setTag(theme(i));
            tile.setOnClickListener(this);
            row.addView(tile, size, size);
        }
        getBody().addView(row);
    }

    private static ThemeOption theme(int index) {
        String[] parts = NAMES[index].split(":");
        return new ThemeOption(parts[0], "assets/backgroundTiles/board_tile_" + parts[1] + ".jpg", "assets/backgroundTiles/inventory_tile_" + parts[1] + ".jpg");
    }

    /**
     * The stored theme, or the first one.
     */
    public ThemeOption getSelectedTheme() {
        String stored = PrefsStore.getInstance(context).getString("board_background_image_path", "");
        // Index 0 is not tested because it is the fallback anyway; an empty or unknown stored path
        // matches nothing and ends at theme(0).
        for (int i = NAMES.length - 1; i > 0; i--) {
            if (theme(i).getBoardImage().equals(stored)) return theme(i);
        }
        return theme(0);
    }

    @Override
    public void onClick(View view) {
        ThemeOption theme = (ThemeOption) view.getTag();
        // Because the path is saved before the listener call, a listener that calls
        // getSelectedTheme already gets the new theme.
        PrefsStore.getInstance(context).putValue("board_background_image_path", theme.getBoardImage());
        dismiss();
        listener.onThemeSelected(theme);
    }

    public void release() {
        dismiss();
    }

    public interface BackgroundThemeListener {
        void onThemeSelected(ThemeOption theme);
    }
}
