/*
 * Builds a vertical icon-and-label button in code. It reads its picture and word from android:src
 * and android:text when inflated, or from the arguments of the second constructor.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A button of an icon above a word (android:src and android:text in a layout).
 */
public class CompositeButton extends LinearLayout {
    private final ImageView icon;
    private final TextView label;

    public CompositeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        // Sizes are dp scaled by density: at 2.0, 4 dp of padding is 8 px and the 36 dp icon is 72
        // px square.
        int padding = Math.round(4 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        icon = new ImageView(context);
        int size = Math.round(36 * getResources().getDisplayMetrics().density);
        addView(icon, new LayoutParams(size, size));
        label = new TextView(context);
        label.setTextColor(0xFFFFFFFF);
        label.setTextSize(12);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        if (attrs != null) {
            // Values come back in the array's order, so index 0 is src and index 1 is text;
            // recycle must follow the reads.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.src, android.R.attr.text});
            icon.setImageDrawable(a.getDrawable(0));
            label.setText(a.getText(1));
            a.recycle();
        }
    }

    public CompositeButton(Context context, int iconRes, CharSequence text) {
        // Passing null attrs skips the attribute branch, so the icon and text set here are the
        // only ones.
        this(context, null);
        setImageDrawableResource(iconRes);
        label.setText(text);
    }

    public void setImageDrawableResource(int drawableRes) {
        icon.setImageResource(drawableRes);
        // The tag records which resource the icon shows.
        icon.setTag(drawableRes);
    }

    public CharSequence getText() {
        return label.getText();
    }
}
