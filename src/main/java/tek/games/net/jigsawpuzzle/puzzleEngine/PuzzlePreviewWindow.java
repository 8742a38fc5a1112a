package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A small window with the puzzle picture, framing the board area visible at the current zoom. It
 * shows the puzzle area (the inner rect given to init, in board coordinates) at 1 / screenScale of
 * its size; a tap reports onPreviewClicked.
 */
public class PuzzlePreviewWindow extends FrameLayout {
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect puzzleArea = new Rect();
    private final Rect zoomBox = new Rect();
    private Bitmap image;
    private float screenScale = 4f;

    public PuzzlePreviewWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFFFC107);
    }

    public void init(Rect puzzleArea, final PreviewListener listener) {
        this.puzzleArea.set(puzzleArea);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onPreviewClicked();
            }
        });
    }

    /**
     * The picture as it fills the puzzle area, at any sample size.
     */
    public void setImage(Bitmap bitmap, float sizeScale, float screenScale, int cropLeft, int cropTop) {
        image = bitmap;
        setScale(sizeScale, screenScale);
    }

    public void setScale(float sizeScale, float screenScale) {
        this.screenScale = Math.max(1f, screenScale);
        requestLayout();
    }

    /**
     * The visible board area, in board coordinates.
     */
    public void setZoomBoundingBox(Rect rect) {
        zoomBox.set(rect);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(Math.round(puzzleArea.width() / screenScale) + 8, Math.round(puzzleArea.height() / screenScale) + 8);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF picture = new RectF(4, 4, getWidth() - 4, getHeight() - 4);
        if (hasImage()) canvas.drawBitmap(image, null, picture, paint);
        float scale = picture.width() / Math.max(1, puzzleArea.width());
        canvas.clipRect(picture);
        canvas.translate(4 - puzzleArea.left * scale, 4 - puzzleArea.top * scale);
        canvas.scale(scale, scale);
        paint.setStrokeWidth(4 / scale);
        if (!zoomBox.isEmpty()) canvas.drawRect(zoomBox, paint);
    }

    public boolean hasImage() {
        return image != null && !image.isRecycled();
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void release() {
        image = null;
    }

    public interface PreviewListener {
        void onPreviewClicked();
    }
}
