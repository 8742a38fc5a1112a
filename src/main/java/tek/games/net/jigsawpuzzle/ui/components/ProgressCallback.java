package tek.games.net.jigsawpuzzle.ui.components;

/**
 * Receives the progress steps of a long running load.
 */
public interface ProgressCallback {
    void onProgress(int progress);
}
