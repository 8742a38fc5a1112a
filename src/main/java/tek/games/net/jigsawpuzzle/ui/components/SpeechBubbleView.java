/*
 * Places a single TextView bubble inside this FrameLayout beside an anchor view, using margins
 * computed from the anchor's position relative to this view's parent. showBubble queues two
 * callbacks on this view: the pending runnable, which sizes, positions, fills and shows the
 * bubble, and the view itself as a Runnable that hides it. hideBubble removes both callbacks and
 * hides the whole view, so a new showBubble or a tap cancels whatever is still queued.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import lf.AppUtils;

/**
 * A hint bubble beside a control. The view covers the screen but lets touches through; only the
 * bubble takes them (a tap hides it when hideOnTouch).
 */
public class SpeechBubbleView extends FrameLayout implements View.OnClickListener, Runnable {
    private final TextView bubble;
    private Runnable pending;

    public SpeechBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bubble = new TextView(context);
        bubble.setTextColor(0xFF202020);
        bubble.setTextSize(12);
        bubble.setGravity(Gravity.CENTER);
        bubble.setPadding(8, 8, 8, 8);
        bubble.setOnClickListener(this);
        // Added with zero size; the pending runnable sets the real size before the bubble is
        // shown.
        addView(bubble, 0, 0);
    }

    /**
     * The view's bounds in the coordinates of the given ancestor.
     */
    public static Rect locate(View view, View in) {
        // Both locations are in window coordinates, so subtracting them gives the view's offset
        // inside the ancestor.
        int[] at = new int[2];
        int[] own = new int[2];
        view.getLocationInWindow(at);
        in.getLocationInWindow(own);
        return new Rect(at[0] - own[0], at[1] - own[1], at[0] - own[0] + view.getWidth(), at[1] - own[1] + view.getHeight());
    }

    /**
     * After showDelayMs, shows the text in a bubble of the given size beside the anchor, towards
     * the screen's middle; hides it hideDelayMs after this call.
     */
    public void showBubble(final int textRes, final int widthDp, final int heightDp, final View anchor, final int marginDp, int arrowSide, long showDelayMs, long hideDelayMs, final boolean animate, final boolean hideOnTouch, final int backgroundRes) {
        // Clears any show or hide still queued from an earlier call.
        hideBubble(false, false);
        pending = new Runnable() {
            @Override
            public void run() {
                View parent = (View) getParent();
                // The anchor is measured against this view's parent, whose width and height also
                // bound the bubble.
                Rect box = locate(anchor, parent);
                int margin = AppUtils.dpToPx(getContext(), marginDp);
                LayoutParams lp = (LayoutParams) bubble.getLayoutParams();
                lp.width = AppUtils.dpToPx(getContext(), widthDp);
                lp.height = AppUtils.dpToPx(getContext(), heightDp);
                // An anchor right of the parent's centre gets the bubble on its left, otherwise on
                // its right; with a parent 1000 px wide, an anchor spanning 800..900, a bubble 200
                // wide and a margin of 10, leftMargin is 590.
                lp.leftMargin = box.centerX() > parent.getWidth() / 2 ? box.left - lp.width - margin : box.right + margin;
                // Centres the bubble vertically on the anchor, clamped so it stays within the
                // parent's height.
                lp.topMargin = Math.max(0, Math.min(parent.getHeight() - lp.height, box.centerY() - lp.height / 2));
                bubble.setLayoutParams(lp);
                bubble.setText(textRes);
                bubble.setBackgroundResource(backgroundRes);
                // Overrides the clickability set by setOnClickListener, so only a bubble shown
                // with hideOnTouch reacts to taps.
                bubble.setClickable(hideOnTouch);
                if (animate) {
                    AlphaAnimation fade = new AlphaAnimation(0f, 1f);
                    fade.setDuration(300);
                    bubble.startAnimation(fade);
                }
                setVisibility(VISIBLE);
            }
        };
        postDelayed(pending, showDelayMs);
        // Both delays count from this call; when hideDelayMs is smaller than showDelayMs, the hide
        // runs first and removes the queued show, so nothing appears.
        postDelayed(this, hideDelayMs);
    }

    @Override
    public void onClick(View view) {
        // A tap hides the bubble at once, the same way the timed hide does.
        run();
    }

    @Override
    public void run() {
        hideBubble(false, false);
    }

    public void hideBubble(boolean animate, boolean notify) {
        removeCallbacks(pending);
        removeCallbacks(this);
        setVisibility(GONE);
    }
}
