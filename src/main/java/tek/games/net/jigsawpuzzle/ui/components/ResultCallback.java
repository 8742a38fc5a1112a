package tek.games.net.jigsawpuzzle.ui.components;

/**
 * Receives the outcome of an asynchronous step; the object's type depends on the caller.
 */
public interface ResultCallback {
    void onResult(Object result);
}
