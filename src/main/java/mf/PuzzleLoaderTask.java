package mf;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import u2.ImageLoader;

/**
 * Downloads a puzzle image over HTTP into a folder, off the UI thread. TODO(issue 4)
 */
public class PuzzleLoaderTask extends AsyncTask<PuzzleLoaderTask.LoaderParams, PuzzleLoaderTask.LoaderResult, PuzzleLoaderTask.LoaderResponse> {

    public PuzzleLoaderTask(ImageLoader loader, int timeoutSec, int retries, boolean overwrite, LoaderCallback callback) {
    }

    @Override
    protected LoaderResponse doInBackground(LoaderParams... params) {
        return new LoaderResponse();
    }

    public interface LoaderCallback {
        void onProgress(LoaderResult loaderResult);

        void onComplete(LoaderResponse loaderResponse);
    }

    public static class LoaderParams {
        public LoaderParams(Context context, String url, String folder, String fileName) {
        }
    }

    public static class LoaderResult {
    }

    public static class LoaderResponse {
        public final List<LoaderResult> results = new ArrayList<>();
    }
}
