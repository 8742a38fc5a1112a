/*
 * Wraps each screen's layout in a frame stack that setContentView builds. The root holds the
 * content frame, then a loading overlay and a progress overlay added after it, so both draw above
 * the content. The other methods act on these views, so setContentView must run first. Overlay
 * changes are posted to the UI thread, so they can be called from other threads.
 */
package tek.games.net.jigsawpuzzle.ui.activities.base;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import lf.AppUtils;
import nf.PuzzleRepository;
import qf.EventTracker;

/**
 * Base of the themed screens (list, history): the screen's layout sits in a content frame inside
 * a root layout, which also holds the loading overlay, the progress overlay and the dialogs.
 */
public abstract class CustomAppThemedActivityBase extends FragmentActivity {
    private FrameLayout rootLayout;
    private FrameLayout contentHolder;
    private View loadingOverlay;
    private View progressOverlay;

    /**
     * True when the repository is loaded; otherwise the screen leaves.
     */
    protected boolean isActivityReady() {
        if (PuzzleRepository.isReady()) return true;
        AppUtils.logDebug("CustomAppThemedActivityBase", "repository not ready, leaving " + getClass().getSimpleName());
        // Subclasses must return from onCreate when this is false, since finish does not stop the
        // rest of onCreate.
        finish();
        return false;
    }

    @Override
    public void setContentView(int layoutResID) {
        rootLayout = new FrameLayout(this);
        contentHolder = new FrameLayout(this);
        // The content is centred, so the size and margin set by setContentWidth, setContentHeight
        // and setContentMargin place it within the screen.
        rootLayout.addView(contentHolder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        LayoutInflater.from(this).inflate(layoutResID, contentHolder, true);
        // Created after the content is added, so each overlay sits above it; the progress overlay,
        // added last, sits above the loading one.
        loadingOverlay = createOverlay(0xFF1E2A38);
        progressOverlay = createOverlay(0x99000000);
        super.setContentView(rootLayout);
    }

    private View createOverlay(int color) {
        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(color);
        // Being clickable, a visible overlay takes touches meant for the content underneath.
        overlay.setClickable(true);
        overlay.setVisibility(View.GONE);
        overlay.addView(new ProgressBar(this), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        rootLayout.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return overlay;
    }

    /**
     * -1 fills the screen, -2 wraps the layout, other values are dp.
     */
    public void setContentWidth(int width) {
        // Negative values pass through as the MATCH_PARENT (-1) and WRAP_CONTENT (-2) constants; a
        // value of 320 becomes 320 dp in pixels.
        contentHolder.getLayoutParams().width = width < 0 ? width : AppUtils.dpToPx(this, width);
        contentHolder.requestLayout();
    }

    public void setContentHeight(int height) {
        contentHolder.getLayoutParams().height = height < 0 ? height : AppUtils.dpToPx(this, height);
        contentHolder.requestLayout();
    }

    public void setContentMargin(int margin) {
        int px = AppUtils.dpToPx(this, margin);
        ((FrameLayout.LayoutParams) contentHolder.getLayoutParams()).setMargins(px, px, px, px);
        contentHolder.requestLayout();
    }

    public void showLoadingOverlay(int fadeMs) {
        fade(loadingOverlay, View.VISIBLE, fadeMs);
    }

    public void hideLoadingOverlay(int fadeMs) {
        fade(loadingOverlay, View.GONE, fadeMs);
    }

    public void showProgressDialog() {
        fade(progressOverlay, View.VISIBLE, 0);
    }

    public void hideProgressDialog() {
        fade(progressOverlay, View.GONE, 0);
    }

    private void fade(final View view, final int visibility, final int fadeMs) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Returns when the view is already in the wanted state, so repeated calls start no
                // new animation; the null check covers calls made before setContentView.
                if (view == null || view.getVisibility() == visibility) return;
                if (fadeMs > 0) {
                    // The animation only changes how the view is drawn; the visibility below is
                    // set at once.
                    AlphaAnimation anim = visibility == View.VISIBLE ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
                    anim.setDuration(fadeMs);
                    view.startAnimation(anim);
                }
                view.setVisibility(visibility);
            }
        });
    }

    /**
     * Shows a message from any thread.
     */
    public void showMessage(final int messageRes) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CustomAppThemedActivityBase.this, messageRes, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The layout the screen's dialogs attach to.
     */
    public ViewGroup getRootLayout() {
        return rootLayout;
    }

    public void playSound(long delayMs, String name) {
        // Hands the name and delay to EventTracker.track.
        EventTracker.getInstance(this).track(name, delayMs);
    }
}
