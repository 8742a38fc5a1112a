/*
 * Draws a shimmer over the label's text by putting a horizontal gradient shader into the text
 * paint. startShimmer records a start and end in uptime milliseconds and posts shimmerFrame, which
 * invalidates every FRAME_MS until the end passes. onDraw derives the band's position from the
 * elapsed time and sets the shader just before the normal text draw. The gradient is built lazily
 * from the current text colour and width, and rebuilt after a size or colour change; stopShimmer
 * clears the shader and the queued frames.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text label with a shimmer: a band of the shimmer colour that sweeps across the text.
 */
public class LabelView extends TextView {
    private static final long FRAME_MS = 40;
    private final Matrix shimmerMatrix = new Matrix();
    private LinearGradient shimmerGradient;
    private int shimmerColor;
    private long shimmerStart;
    private long shimmerEnd;
    private int shimmerDuration;
    private boolean shimmering;

    private final Runnable shimmerFrame = new Runnable() {
        @Override
        public void run() {
            if (!shimmering) return;
            if (SystemClock.uptimeMillis() >= shimmerEnd) {
                stopShimmer();
                return;
            }
            invalidate();
            postDelayed(this, FRAME_MS);
        }
    };

    public LabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sweeps the shimmer across the text in durationMs, repeatCount more times, after delayMs.
     * It is drawn in frames posted to the main thread (25 a second).
     */
    public void startShimmer(int repeatCount, int durationMs, int delayMs, int color) {
        // Cancels any running sweep first, so only one frame runnable is ever queued.
        stopShimmer();
        shimmerColor = color;
        // Forces onDraw to rebuild the gradient with the new colour.
        shimmerGradient = null;
        // At least 1 ms, since onDraw takes the elapsed time modulo this duration and divides by
        // it.
        shimmerDuration = Math.max(1, durationMs);
        shimmerStart = SystemClock.uptimeMillis() + delayMs;
        // Example: duration 1000, repeatCount 2 and delay 500, called at uptime 0, give start 500
        // and end 3500, which is three full sweeps.
        shimmerEnd = shimmerStart + (long) shimmerDuration * (repeatCount + 1);
        shimmering = true;
        postDelayed(shimmerFrame, delayMs);
    }

    public void stopShimmer() {
        shimmering = false;
        removeCallbacks(shimmerFrame);
        // Without removing the shader, the text would stay painted with the last gradient
        // position.
        getPaint().setShader(null);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        shimmerGradient = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        // During the delay the text draws plainly, because startShimmer cleared the shader through
        // stopShimmer.
        if (shimmering && now >= shimmerStart && getWidth() > 0) {
            if (shimmerGradient == null) {
                int base = getCurrentTextColor();
                shimmerGradient = new LinearGradient(0, 0, getWidth(), 0, new int[]{base, shimmerColor, base},
                        new float[]{0.35f, 0.5f, 0.65f}, Shader.TileMode.CLAMP);
            }
            // Fraction 0..1 of the current sweep; for example, 250 ms into a 1000 ms sweep gives
            // 0.25.
            float position = (float) ((now - shimmerStart) % shimmerDuration) / shimmerDuration;
            // Shifts the gradient by -width at position 0 and +width at position 1, so the band
            // centred at half the width moves from half a width left of the view to half a width
            // right of it; at 0.25 the band's centre sits at x = 0.
            shimmerMatrix.setTranslate((position * 2f - 1f) * getWidth(), 0);
            shimmerGradient.setLocalMatrix(shimmerMatrix);
            getPaint().setShader(shimmerGradient);
        }
        super.onDraw(canvas);
    }
}
