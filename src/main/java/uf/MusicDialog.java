package uf;

import android.content.Context;

/**
 * Music on/off and the track list. TODO(issue 7)
 */
public class MusicDialog {

    public MusicDialog(Context context, MusicListener listener) {
    }

    public void show() {
    }

    public void release() {
    }

    public interface MusicListener {
        void onMusicToggled();

        void onMusicSelected(String fileName);
    }
}
