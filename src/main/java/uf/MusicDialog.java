/*
 * Lets the player switch in-game music on or off and pick a track from the assets/music folder,
 * and keeps both choices in PrefsStore. The constructor builds the checkbox and one radio button
 * per asset. show() reloads the stored state into them each time the dialog opens, and onClick
 * writes each change before it tells the listener.
 */
package uf;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import lf.AppUtils;
import lf.PrefsStore;
import tek.games.net.jigsawpuzzle.R;

/**
 * Music on/off (isInGameBackgroundMusicOn) and the track list of assets/music; a pick stores the
 * track's asset path as inGameBackgroundMusicTrack.
 */
public class MusicDialog extends ActionDialog implements View.OnClickListener {
    private final PrefsStore prefs;
    private final MusicListener listener;
    private final CheckBox music;
    private final RadioGroup tracks;

    public MusicDialog(Context context, MusicListener listener) {
        super(context, R.style.DialogTheme, null);
        this.listener = listener;
        prefs = PrefsStore.getInstance(context);
        setup(R.string.menu_music, -1, -1, -1, -1, -1, -1, -1, -1);
        music = new CheckBox(getBody().getContext());
        music.setText(R.string.music);
        music.setOnClickListener(this);
        getBody().addView(music);
        tracks = new RadioGroup(context);
        try {
            // A file such as "calm_night.wav" is shown as "calm night" and tagged
            // "assets/music/calm_night.wav"; that tagged path is the value stored and compared in
            // show(). If listing fails, the error is only logged and the group keeps the buttons
            // added so far.
            for (String name : context.getAssets().list("music")) {
                RadioButton track = new RadioButton(getBody().getContext());
                track.setText(name.replace(".wav", "").replace('_', ' '));
                track.setTag("assets/music/" + name);
                track.setOnClickListener(this);
                tracks.addView(track);
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
        getBody().addView(tracks);
    }

    @Override
    public void show() {
        music.setChecked(prefs.getBoolean("isInGameBackgroundMusicOn", true));
        String chosen = prefs.getString("inGameBackgroundMusicTrack", "");
        for (int i = 0; i < tracks.getChildCount(); i++) {
            RadioButton track = (RadioButton) tracks.getChildAt(i);
            // A button is checked when its path equals the stored one. With nothing stored, the
            // first track is checked, and a stored path with no matching file leaves none checked.
            track.setChecked(track.getTag().equals(chosen) || (chosen.length() == 0 && i == 0));
        }
        super.show();
    }

    @Override
    public void onClick(View view) {
        // Every view other than the checkbox is one of the track buttons, whose tag is the asset
        // path.
        if (view == music) {
            prefs.putValue("isInGameBackgroundMusicOn", String.valueOf(music.isChecked()));
            listener.onMusicToggled();
        } else {
            prefs.putValue("inGameBackgroundMusicTrack", (String) view.getTag());
            // A track pick ticks the box on screen only; this branch does not write
            // isInGameBackgroundMusicOn.
            music.setChecked(true);
            listener.onMusicSelected((String) view.getTag());
        }
    }

    public void release() {
        dismiss();
    }

    public interface MusicListener {
        void onMusicToggled();

        void onMusicSelected(String fileName);
    }
}
