/*
 * Checks PuzzleLoaderTask against a local GameServer serving stub files. A real image must be
 * saved into the target folder byte for byte with full progress, and a missing image must yield no
 * result and leave no file. load() runs one task and blocks until its completion callback arrives.
 */
package mf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import u2.ImageLoader;

@RunWith(RobolectricTestRunner.class)
public class PuzzleLoaderTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File folder = new File(context.getFilesDir(), "loads");
    private int progress;

    private PuzzleLoaderTask.LoaderResponse load(String url) throws Exception {
        // A one-slot array lets the anonymous callback hand the response back to this method.
        final PuzzleLoaderTask.LoaderResponse[] response = new PuzzleLoaderTask.LoaderResponse[1];
        new PuzzleLoaderTask(ImageLoader.with(context), 5, 1, true, new PuzzleLoaderTask.LoaderCallback() {
            @Override
            public void onProgress(PuzzleLoaderTask.LoaderResult loaderResult) {
                progress = loaderResult.progress;
            }

            @Override
            public void onComplete(PuzzleLoaderTask.LoaderResponse loaderResponse) {
                response[0] = loaderResponse;
            }
        }).execute(new PuzzleLoaderTask.LoaderParams(context, url, folder.getPath(), "image.jpg"));
        // Polls for up to 500 rounds of 10 ms, about five seconds, and idles the main looper each
        // time so posted callbacks run; a timeout returns null.
        for (int i = 0; i < 500 && response[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return response[0];
    }

    @Test
    public void downloadsIntoTheFolderAndReportsA404AsNoResult() throws Exception {
        GameServer server = new GameServer(0, new File("stubs/gameserver"));
        // The image URLs are derived from the catalog URL by replacing its catalog.json part with
        // images/.
        String base = server.getCatalogUrl().replace("catalog.json", "images/");
        PuzzleLoaderTask.LoaderResponse good = load(base + "meadow.jpg");
        assertEquals(1, good.results.size());
        File file = new File(good.results.get(0).path);
        assertArrayEquals(Files.readAllBytes(new File("stubs/gameserver/images/meadow.jpg").toPath()), Files.readAllBytes(file.toPath()));
        assertEquals(100, progress);

        // The good file is removed first, so the empty-folder check afterwards can only pass if
        // the failed download wrote nothing.
        file.delete();
        assertEquals(0, load(base + "missing.jpg").results.size());
        assertEquals(0, folder.list().length);
        server.stop();
    }
}
