package uf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import nf.PuzzleConfig;

/**
 * The new-game dialog: cut and rotation, continue or start over, the image download, then the
 * game's intent. TODO(issue 4)
 */
public class NewGameHelper {

    public static void create(Activity activity, Listener listener, ViewGroup rootLayout, Callback callback) {
    }

    public void setPuzzleConfig(PuzzleConfig config) {
    }

    public void show() {
    }

    public void setActive(boolean active) {
    }

    public interface Listener {
        void onConfigurationSelected(Intent intent);

        void onCancelled();
    }

    public interface Callback {
        void onReady(NewGameHelper helper);
    }
}
