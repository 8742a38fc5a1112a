/*
 * doInBackground takes each LoaderParams on a worker thread and calls the static download for up
 * to retries + 1 attempts. download streams into a sibling .part file, publishes percent steps
 * through the task, and renames the part file onto the target on success. AsyncTask delivers
 * progress to the callback's onProgress and the final list to onComplete on the UI thread. Called
 * without a task, download publishes no progress and ignores cancellation.
 */
package mf;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import lf.AppUtils;
import u2.ImageLoader;

/**
 * Downloads puzzle images over HTTP off the UI thread: each params' URL into its folder and file
 * name, with a timeout and retries. Reports progress, then once the files written (none on
 * failure). Without overwrite, a file already there counts as written.
 */
public class PuzzleLoaderTask extends AsyncTask<PuzzleLoaderTask.LoaderParams, PuzzleLoaderTask.LoaderResult, PuzzleLoaderTask.LoaderResponse> {
    private final ImageLoader loader;
    private final int timeoutMs;
    private final int retries;
    private final boolean overwrite;
    private final LoaderCallback callback;

    public PuzzleLoaderTask(ImageLoader loader, int timeoutSec, int retries, boolean overwrite, LoaderCallback callback) {
        this.loader = loader;
        // Seconds become milliseconds, used for both the connect and read timeouts: 15 gives
        // 15000.
        this.timeoutMs = timeoutSec * 1000;
        this.retries = retries;
        this.overwrite = overwrite;
        this.callback = callback;
    }

    @Override
    protected LoaderResponse doInBackground(LoaderParams... params) {
        LoaderResponse response = new LoaderResponse();
        for (LoaderParams param : params) {
            File file = new File(param.folder, param.fileName);
            boolean done = !overwrite && file.isFile();
            // attempt runs from 0 to retries, so retries 2 allows three downloads. A cancelled
            // task stops retrying, and that file is not reported.
            for (int attempt = 0; !done && attempt <= retries && !isCancelled(); attempt++) {
                done = download(param.url, file, timeoutMs, this);
            }
            if (done) {
                // Drops any cached decode of this path so the file is read afresh on the next
                // load. This also happens for a file kept because overwrite is off.
                if (loader != null) loader.evict(file.getPath());
                response.results.add(new LoaderResult(file.getPath(), 100));
            }
        }
        return response;
    }

    /**
     * Writes the body of the URL into the file through a partial file, so a failed download
     * leaves none; false on an HTTP error or a failure. The task, when given, gets the progress.
     */
    public static boolean download(String url, File file, int timeoutMs, PuzzleLoaderTask task) {
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            file.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            // getContentLength is -1 when the server sends no length, and then no progress is
            // published.
            long total = connection.getContentLength();
            long written = 0;
            int percent = -1;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    if (task != null && task.isCancelled()) return false;
                    out.write(buffer, 0, n);
                    written += n;
                    // Publishes only when the whole percent changes. For total 200000, the first
                    // 16384-byte chunk gives 8, and later chunks within the same percent are
                    // skipped.
                    if (task != null && total > 0 && written * 100 / total != percent) {
                        percent = (int) (written * 100 / total);
                        task.publishProgress(new LoaderResult(file.getPath(), percent));
                    }
                }
            }
            // A failed rename returns false, and the finally block removes the part file.
            return part.renameTo(file);
        } catch (Exception e) {
            AppUtils.logException(e);
            return false;
        } finally {
            // After a successful rename the part file no longer exists, so this only clears what a
            // failed or cancelled download left.
            part.delete();
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onProgressUpdate(LoaderResult... values) {
        // download publishes one result per call, so only the first value is read.
        if (callback != null) callback.onProgress(values[0]);
    }

    @Override
    protected void onPostExecute(LoaderResponse response) {
        // AsyncTask calls onCancelled instead of this when the task was cancelled, so a cancelled
        // task never reports completion.
        if (callback != null) callback.onComplete(response);
    }

    public interface LoaderCallback {
        void onProgress(LoaderResult loaderResult);

        void onComplete(LoaderResponse loaderResponse);
    }

    public static class LoaderParams {
        final String url;
        final String folder;
        final String fileName;

        public LoaderParams(Context context, String url, String folder, String fileName) {
            this.url = url;
            this.folder = folder;
            this.fileName = fileName;
        }
    }

    /**
     * A file of the task: its path and the percent downloaded.
     */
    public static class LoaderResult {
        public final String path;
        public final int progress;

        public LoaderResult(String path, int progress) {
            this.path = path;
            this.progress = progress;
        }
    }

    public static class LoaderResponse {
        /**
         * Holds only the files that ended up on disk, in params order. A failed file is absent.
         */
        public final List<LoaderResult> results = new ArrayList<>();
    }
}
