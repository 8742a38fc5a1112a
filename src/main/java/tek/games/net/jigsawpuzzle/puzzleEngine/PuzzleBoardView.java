package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import of.PuzzlePiece;
import tek.games.net.jigsawpuzzle.ui.components.DragContainer;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * The board: the puzzle area with the pieces and groups placed on it. TODO(issue 5/6/7)
 */
public class PuzzleBoardView extends View {

    public PuzzleBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The folder of one game's saved state:
     * <files>/<metaDataPath with / and . made _>/<rotating|noneRotating>/<uuid with / and . made _>.
     */
    public static String getSavedStateFolder(Context context, String metaDataPath, boolean rotationEnabled, String puzzleUuid) {
        return lf.AppUtils.getAppFilesFolder(context) + "/" + metaDataPath.replace("/", "_").replace(".", "_")
                + (rotationEnabled ? "/rotating/" : "/noneRotating/") + puzzleUuid.replace("/", "_").replace(".", "_");
    }

    public static boolean savedStateExists(Context context, String metaDataPath, boolean rotationEnabled, String puzzleUuid) {
        return false;
    }

    public static void deleteSavedState(Context context, String metaDataPath, boolean rotationEnabled, String puzzleUuid) {
    }

    public void init(DragContainer dragContainer, String metaDataPath, String imagePath, String puzzleUuid, Rect outerRect, Rect innerRect, boolean rotationEnabled, BoardHintListener hintListener) {
    }

    public void setOnPuzzleBoardCompleteListener(OnPuzzleBoardCompleteListener listener) {
    }

    public void setOnPuzzleBoardSaveRequestListener(OnPuzzleBoardSaveRequestListener listener) {
    }

    public void setItems(ArrayList items) {
    }

    public int getItemCount() {
        return 0;
    }

    public int getItemInnerCount() {
        return 0;
    }

    public PuzzlePiece getItem(int index) {
        return null;
    }

    public boolean containsItem(PuzzlePiece piece) {
        return false;
    }

    public boolean areAllItemsLocked() {
        return false;
    }

    public boolean isCompleted() {
        return false;
    }

    public Rect getPuzzleTargetArea() {
        return new Rect();
    }

    public void onInventoryEmpty() {
    }

    public void pauseGame() {
    }

    public void resumeGame() {
    }

    /**
     * Play time in milliseconds, pauses left out.
     */
    public long getGamePlayDuration() {
        return 0;
    }

    public void setBackgroundTheme(String name, String boardImage) {
    }

    public void saveState() {
    }

    public boolean hasSavedState() {
        return false;
    }

    public boolean hasUnsavedState() {
        return false;
    }

    public void clearSavedState() {
    }

    public JSONArray getRawPuzzlePiecesFromSavedState() {
        return null;
    }

    public void setFixedPuzzlePiecesAndSaveState(JSONArray pieces) {
    }

    /**
     * {saved entries found, pieces placed}.
     */
    public int[] loadSavedState(ArrayList pieces) {
        return new int[]{0, 0};
    }

    public Bitmap getPreviewBitmap(int sampleSize) {
        return null;
    }

    public int[] getPreviewCropOffset(int sampleSize) {
        return new int[]{0, 0};
    }

    public void showBackgroundPreview(int alpha, int sampleSize) {
    }

    public void setBackgroundPreviewAlpha(int alpha) {
    }

    public void fadeInBackgroundPreview(long durationMs, int alpha) {
    }

    public void hideBackgroundPreview(long durationMs) {
    }

    public boolean isBackgroundPreviewOn() {
        return false;
    }

    public void playMusic() {
    }

    public void stopMusic(ResultCallback callback) {
    }

    public void sweep(ResultCallback callback, boolean animate, boolean leftHanded) {
    }

    public void scatter(List items, Rect area, boolean leftHanded) {
    }

    public void autoPlay(Handler handler, boolean animate) {
    }

    public void showPieceLocation(PuzzlePiece piece, int durationMs, boolean animate, ResultCallback callback) {
    }

    public void release() {
    }

    public interface BoardHintListener {
        void onRotationHintRequest(int step);

        boolean onHintRequest(PuzzlePiece piece, int piecesLeft, int totalPieces, boolean justConnected);
    }

    public interface OnPuzzleBoardCompleteListener {
        boolean onPuzzleBoardComplete(PuzzlePiece lastPiece);
    }

    public interface OnPuzzleBoardSaveRequestListener {
        void onSaveRequest();
    }
}
