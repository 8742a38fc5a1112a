/*
 * Builds a label and SeekBar panel at the bottom corner of the activity's content, on the right
 * when left-handed and on the left otherwise. The slider runs from 0 to max - min; each change
 * adds min back, saves the value under key in PrefsStore, passes it to onValueChanged and restarts
 * the auto-hide. show attaches the panel once and reposts this object as the hide runnable, which
 * removes the panel when it fires. The protected constructor lets a subclass reuse the panel for
 * another stored value and range.
 */
package uf;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import lf.AppUtils;
import lf.PrefsStore;
import tek.games.net.jigsawpuzzle.R;

/**
 * A small slider panel over the board for the ghost image's alpha (stored as
 * inGameBackgroundPreviewAlpha); it hides itself after the given time without use.
 */
public class BackgroundPreviewDialog implements SeekBar.OnSeekBarChangeListener, Runnable {
    private final ViewGroup content;
    private final LinearLayout panel;
    private final long hideAfterMs;
    private final String key;
    private final int min;
    private BackgroundPreviewListener listener;

    public BackgroundPreviewDialog(Context context, long hideAfterMs, boolean leftHanded, BackgroundPreviewListener listener) {
        // Alpha range 10..255, starting from the stored value.
        this(context, hideAfterMs, leftHanded, R.string.menu_ghost, "inGameBackgroundPreviewAlpha", 10, 255, getSavedAlpha(context, false));
        this.listener = listener;
    }

    protected BackgroundPreviewDialog(Context context, long hideAfterMs, boolean leftHanded, int labelRes, String key, int min, int max, int value) {
        this.hideAfterMs = hideAfterMs;
        this.key = key;
        this.min = min;
        content = ((Activity) context).findViewById(android.R.id.content);
        panel = new LinearLayout(context);
        panel.setBackgroundColor(0xE0101820);
        panel.setClickable(true);
        TextView label = new TextView(context);
        label.setText(labelRes);
        panel.addView(label);
        SeekBar slider = new SeekBar(context);
        // With min 10 and max 255 the slider runs 0..245, and a stored 70 puts the thumb at 60.
        slider.setMax(max - min);
        slider.setProgress(value - min);
        // Attached after setProgress, so building the panel neither saves nor reports a value.
        slider.setOnSeekBarChangeListener(this);
        panel.addView(slider, AppUtils.dpToPx(context, 200), ViewGroup.LayoutParams.WRAP_CONTENT);
        panel.setPadding(20, 20, 20, 20);
        panel.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | (leftHanded ? Gravity.RIGHT : Gravity.LEFT)));
    }

    /**
     * The stored alpha; for the fade-in at game start at least 32, so the ghost image shows.
     */
    public static int getSavedAlpha(Context context, boolean forFadeIn) {
        // 70 when nothing is stored.
        int alpha = PrefsStore.getInstance(context).getInt("inGameBackgroundPreviewAlpha", 70);
        // For the fade-in, a stored 10 becomes 32, while a stored 70 stays 70.
        return forFadeIn ? Math.max(alpha, 32) : alpha;
    }

    protected void onValueChanged(int value) {
        listener.onAlphaChanged(value);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Saved on every change, including programmatic ones, as the string form of the value.
        PrefsStore.getInstance(seekBar.getContext()).putValue(key, String.valueOf(progress + min));
        onValueChanged(progress + min);
        // Each change keeps the panel visible and restarts the hide timer.
        show();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void run() {
        content.removeView(panel);
    }

    public void show() {
        if (panel.getParent() == null) content.addView(panel);
        // Removing the earlier hide first makes the timer restart rather than leave an earlier
        // hide queued.
        panel.removeCallbacks(this);
        panel.postDelayed(this, hideAfterMs);
    }

    public interface BackgroundPreviewListener {
        void onAlphaChanged(int newAlpha);
    }
}
