package u2;

import android.content.Context;

/**
 * Loads thumbnails for the screens: sampled decoding and a memory cache. TODO(issue 4)
 */
public class ImageLoader {

    public static ImageLoader with(Context context) {
        return get(context);
    }

    public static ImageLoader get(Context context) {
        return new ImageLoader();
    }

    public void clearMemory() {
    }
}
