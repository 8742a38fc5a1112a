/*
 * Builds a vertical stack of title, final picture, stats line and message that stays hidden until
 * show runs. show writes the result to PuzzleRepository, fills the texts and calls onShown at
 * once, then posts one Runnable that after delayMs sets the picture, fades in, becomes visible,
 * arms the listener and calls onFullScreen. A tap passes onFinished to the armed listener once;
 * hideCompletion fades out and then hides. The delayed Runnable is kept in pending so
 * stopAnimations can cancel it before it runs.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import lf.AppUtils;
import nf.PuzzleRepository;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * The completion screen: the final picture, piece count, time, coins and stars. show records the
 * finished game at once; the screen appears after the delay, and a tap reports onFinished.
 */
public class PuzzleCompletionFullScreenView extends LinearLayout implements View.OnClickListener {
    /**
     * Field initializers run after the super constructor returns, so getContext already holds the
     * view's context here.
     */
    private final ImageView picture = new ImageView(getContext());
    private final TextView stats;
    private final TextView message;
    private CompletionListener listener;
    private Runnable pending;

    public PuzzleCompletionFullScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(0xF01E2A38);
        setVisibility(GONE);
        // Children are added in order: title, then picture, stats and message below it.
        text(26).setText(R.string.puzzle_complete);
        picture.setPadding(20, 20, 20, 20);
        // Height 0 with weight 1 gives the picture all the height the three text lines leave over.
        addView(picture, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        stats = text(18);
        message = text(14);
        setOnClickListener(this);
    }

    private TextView text(int sizeSp) {
        TextView view = new TextView(getContext());
        view.setTextSize(sizeSp);
        view.setGravity(Gravity.CENTER);
        addView(view);
        return view;
    }

    @Override
    public void onClick(View view) {
        // Clearing before the call makes each show end in at most one onFinished; taps before the
        // delayed Runnable arms the listener do nothing.
        CompletionListener done = listener;
        listener = null;
        if (done != null) done.onFinished();
    }

    /**
     * Records the game, then shows the picture (the bitmap, or else the image file) after delayMs.
     */
    public void show(boolean isAutoSolve, long delayMs, String puzzleUuid, String metaDataPath, final String imagePath, final Bitmap finalBitmap, int coins, int stars, long durationSec, int pieceCount, boolean rotation, final CompletionListener listener) {
        PuzzleRepository.getInstance(getContext()).recordFinished(puzzleUuid, metaDataPath, rotation, durationSec, coins, stars);
        // Disarmed here so taps during the delay cannot finish the screen early; only the Runnable
        // sets it again.
        this.listener = null;
        // Seconds are split into minutes and remainder, e.g. 135 gives 2 and 15.
        stats.setText(getContext().getString(R.string.completion_stats, pieceCount, durationSec / 60, durationSec % 60, coins, stars));
        message.setText(R.string.tap_to_continue);
        listener.onShown();
        pending = new Runnable() {
            @Override
            public void run() {
                // The file is decoded only when no bitmap was passed, sized to half the screen
                // width.
                picture.setImageBitmap(finalBitmap != null ? finalBitmap : AppUtils.decodeBitmap(getContext(), imagePath, getResources().getDisplayMetrics().widthPixels / 2, Bitmap.Config.ARGB_8888));
                // From 0 this animates alpha from 0 to 1 over 600 ms.
                fade(0, 600);
                setVisibility(VISIBLE);
                PuzzleCompletionFullScreenView.this.listener = listener;
                listener.onFullScreen();
            }
        };
        postDelayed(pending, delayMs);
    }

    private void fade(float from, long durationMs) {
        // The end alpha is 1 - from, so fade(1, ...) runs from opaque to transparent.
        AlphaAnimation fade = new AlphaAnimation(from, 1 - from);
        fade.setDuration(durationMs);
        startAnimation(fade);
    }

    public void hideCompletion(long durationMs, boolean isAutoSolve, final ResultCallback callback) {
        fade(1, durationMs);
        // The hide waits the same duration as the fade, then clears the animation, goes GONE and
        // reports true.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                clearAnimation();
                setVisibility(GONE);
                callback.onResult(true);
            }
        }, durationMs);
    }

    public boolean isCompletionShown() {
        return getVisibility() == VISIBLE;
    }

    /**
     * A message for the completion screen; "destroy" stops it instead.
     */
    public void handleEvent(String event) {
        // Any text other than "destroy" replaces the message line.
        if ("destroy".equals(event)) stopAnimations(event);
        else message.setText(event);
    }

    public void stopAnimations(String reason) {
        removeCallbacks(pending);
        clearAnimation();
    }

    public void release() {
        stopAnimations("release");
        // Drops the picture's bitmap reference.
        picture.setImageBitmap(null);
        listener = null;
    }

    public interface CompletionListener {
        void onShown();

        void onFinished();

        void onFullScreen();
    }
}
