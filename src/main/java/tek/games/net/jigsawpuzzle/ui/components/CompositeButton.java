package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A button of an icon and a word. TODO(issue 2)
 */
public class CompositeButton extends LinearLayout {

    public CompositeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageDrawableResource(int drawableRes) {
    }
}
