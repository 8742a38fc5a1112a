/*
 * Runs a tutorial as a list of steps, each pairing a string resource with the id of the view to
 * ring. showTutorial filters STEPS into that list, and the single-step show methods replace it
 * with one entry. start then resets the position and shows the first step. onClick advances step
 * until the last one, then hides the overlay and calls the listener once. onDraw reads the current
 * step on each frame and finds both the board and the step's view in the view tree by id.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import lf.AppUtils;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.SpeechBubbleView;

/**
 * The tutorial overlay: a panel with the step's text, Skip and Next, a ring around the control the
 * step explains and the frame of the puzzle area. Next on the last step reports onCompleted, Skip
 * onSkipped; both close it. With touch pass-through the game keeps taking touches beside the panel.
 */
public class PuzzleTutorialView extends FrameLayout implements View.OnClickListener {
    /**
     * Index order matters: the single-step show methods pass 0 to 5 into this table, and
     * showTutorial treats entries 1 and 2 as the rotation and zoom steps.
     */
    private static final int[][] STEPS = {
            {R.string.tutorial_dragging, R.id.pieceInventory}, {R.string.tutorial_rotation, R.id.puzzleBoardView},
            {R.string.tutorial_zoom, R.id.zoomableLayout}, {R.string.tutorial_options, R.id.btnOptionsMenu},
            {R.string.edge_filter_hint, R.id.btnEdgeFilter}, {R.string.tutorial_extra, R.id.btnHomeMenu}};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextView text;
    private final Button next;
    private final Rect puzzleArea = new Rect();
    /**
     * Steps of the current run; start makes sure it holds at least one entry before any step is
     * shown or drawn.
     */
    private final ArrayList<int[]> steps = new ArrayList<>();
    /**
     * Position in steps; start resets it to 0.
     */
    private int step;
    private TutorialListener listener;

    public PuzzleTutorialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFFFC107);
        paint.setStrokeWidth(6);
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(0xF0263445);
        panel.setPadding(30, 30, 30, 30);
        // A clickable panel takes its own touches, so they never reach the game below, even with
        // pass-through on.
        panel.setClickable(true);
        text = new TextView(context);
        text.setTextSize(18);
        panel.addView(text);
        Button skip = new Button(context);
        skip.setText(R.string.skip);
        skip.setOnClickListener(this);
        next = new Button(context);
        next.setOnClickListener(this);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        buttons.addView(skip);
        buttons.addView(next);
        panel.addView(buttons);
        addView(panel, new LayoutParams(AppUtils.dpToPx(context, 320), LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    @Override
    public void onClick(View view) {
        // The && short-circuits, so Skip never advances step. Next moves on until it passes the
        // last entry: with three steps, taps 1 and 2 show steps 1 and 2, and tap 3 falls through
        // to close.
        if (view == next && ++step < steps.size()) {
            showStep();
            return;
        }
        setVisibility(GONE);
        // The listener is cleared before it is called, so it fires once, and a callback that
        // starts another tutorial keeps the listener it sets.
        TutorialListener done = listener;
        listener = null;
        if (done != null && view == next) done.onCompleted();
        else if (done != null) done.onSkipped();
    }

    public void setTouchPassThrough(boolean passThrough) {
        // A non-clickable overlay lets touches outside the panel go to the views below; onDraw
        // also leaves out the dim layer in that mode.
        setClickable(!passThrough);
    }

    public void setPuzzleAreaFrame(Rect area) {
        puzzleArea.set(area);
    }

    /**
     * full: every step; otherwise only the rotation and zoom steps, when they apply.
     */
    public void showTutorial(boolean full, boolean rotating, boolean zoomHint, TutorialListener listener) {
        steps.clear();
        for (int i = 0; i < STEPS.length; i++) {
            // Entry 1 is kept when rotating, entry 2 when zoomHint, and every other entry when
            // full. Example: full false, rotating true, zoomHint false leaves only the rotation
            // step; all false leaves the list empty, and start then falls back to the dragging
            // step.
            if (i == 1 ? rotating : i == 2 ? zoomHint : full) steps.add(STEPS[i]);
        }
        start(-1, listener);
    }

    public void showDraggingTutorial(TutorialListener listener) {
        start(0, listener);
    }

    public void showRotationTutorial(TutorialListener listener) {
        start(1, listener);
    }

    public void showZoomTutorial(TutorialListener listener) {
        start(2, listener);
    }

    public void showOptionMenuTutorial(TutorialListener listener) {
        start(3, listener);
    }

    public void showEdgeFilterTutorial(TutorialListener listener) {
        start(4, listener);
    }

    public void showExtraMenuTutorial(TutorialListener listener) {
        start(5, listener);
    }

    private void start(int index, TutorialListener listener) {
        // An index of -1 keeps the list showTutorial built; any other index replaces it with that
        // one entry.
        if (index >= 0) steps.clear();
        if (steps.isEmpty()) steps.add(STEPS[Math.max(index, 0)]);
        this.listener = listener;
        step = 0;
        showStep();
        setVisibility(VISIBLE);
    }

    private void showStep() {
        text.setText(steps.get(step)[0]);
        // The last step's button reads OK rather than next, which matches onClick closing on that
        // tap.
        next.setText(step == steps.size() - 1 ? R.string.ok_with_space : R.string.next_page);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isClickable()) canvas.drawColor(0x66000000);
        View board = getRootView().findViewById(R.id.puzzleBoardView);
        Rect frame = new Rect(puzzleArea);
        // The puzzle area is stored relative to the board, so it is shifted by the board's left
        // and top as locate reports them against this view.
        frame.offset(SpeechBubbleView.locate(board, this).left, SpeechBubbleView.locate(board, this).top);
        canvas.drawRect(frame, paint);
        Rect box = SpeechBubbleView.locate(getRootView().findViewById(steps.get(step)[1]), this);
        // The radius is half the box's longer side, capped at a quarter of this view's width, plus
        // 8 px. Example: a 100x40 button gives 58; a 1080x1500 zoom layout in a 1080-wide overlay
        // gives 540/2+8 = 278.
        canvas.drawCircle(box.exactCenterX(), box.exactCenterY(), Math.min(Math.max(box.width(), box.height()), getWidth() / 2f) / 2 + 8, paint);
    }

    public interface TutorialListener {
        void onCompleted();

        void onSkipped();
    }
}
