package u2;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;

import lf.AppUtils;
import mf.PuzzleLoaderTask;
import nf.PuzzleConfig;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * Loads puzzle thumbnails into image views off the UI thread: the local image (else the server's,
 * kept in the cache folder) decoded sampled to the view's width, with an LRU memory cache. One
 * loader per application.
 */
public class ImageLoader {
    private static ImageLoader instance;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 16)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private ImageLoader(Context context) {
        this.context = context;
    }

    public static ImageLoader with(Context context) {
        return get(context);
    }

    public static synchronized ImageLoader get(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) instance = new ImageLoader(application);
        return instance;
    }

    /**
     * Shows the puzzle's image, width pixels wide, in the view. The callback (may be null) gets the
     * bitmap, or null when no image was found.
     */
    public void load(final PuzzleConfig config, final ImageView view, final int width, final ResultCallback callback) {
        final String id = config.getId();
        view.setTag(id);
        view.setImageDrawable(null);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String path = config.getImagePath(context, false);
                if (!AppUtils.fileExists(context, path)) path = config.getImageUrl();
                String key = path + "@" + width;
                Bitmap bitmap = cache.get(key);
                if (bitmap == null && path.length() > 0) {
                    bitmap = decode(path, width);
                    if (bitmap != null) cache.put(key, bitmap);
                }
                final Bitmap result = bitmap;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!id.equals(view.getTag())) return;
                        view.setImageBitmap(result);
                        if (callback != null) callback.onResult(result);
                    }
                });
            }
        });
    }

    private Bitmap decode(String path, int width) {
        if (path.startsWith("http://") || path.startsWith("https://")) {
            File file = new File(context.getCacheDir(), "thumbnails/" + AppUtils.computeHash("", path) + ".jpg");
            if (!file.isFile() && !PuzzleLoaderTask.download(path, file, 15000, null)) return null;
            path = file.getPath();
        }
        return AppUtils.decodeBitmap(context, path, Math.max(width, 1), Bitmap.Config.RGB_565);
    }

    /**
     * Drops the cached bitmaps of an image path, after its file changed.
     */
    public void evict(String path) {
        for (String key : cache.snapshot().keySet()) {
            if (key.startsWith(path + "@")) cache.remove(key);
        }
    }

    public void clearMemory() {
        cache.evictAll();
    }
}
