/*
 * Runs one jigsaw game screen from loading to completion. onCreate picks a left- or right-handed
 * layout and shows the loading view, then after a short post buildUi reads the intent extras,
 * wires the board, inventory, zoom layout, menus and dialogs, and builds the pieces on a worker
 * thread that reports back on the main thread through a callback. During play, listener callbacks
 * from the board, inventory and zoom layout drive hints, inventory filtering, saving and
 * completion, and the GameActionListener methods at the end take menu actions and message
 * requests. Progress is saved on a background thread guarded by saveThread and savingHistory,
 * while the loading and puzzleCompleted flags decide whether building, saving and the final check
 * in onDestroy may run. Preference keys record which tutorials and hints were already seen, so
 * they are not shown again once marked.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import jf.AdConfig;
import jf.AdManager;

import lf.AppUtils;
import lf.PieceBuilder;
import lf.PrefsStore;

import nf.PuzzleConfig;
import nf.PuzzleRepository;

import of.PuzzlePiece;
import of.SanityChecker;

import org.json.JSONArray;
import org.json.JSONObject;

import qf.EventTracker;

import sf.MainMenuFragment;
import sf.OptionsMenuFragment;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.NextPuzzleToPlayView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleBoardView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleCompletionFullScreenView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePieceInventory;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePreviewWindow;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleTutorialView;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.DragContainer;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.LoadingView;
import tek.games.net.jigsawpuzzle.ui.components.PieceListener;
import tek.games.net.jigsawpuzzle.ui.components.PieceView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import tek.games.net.jigsawpuzzle.ui.components.SpeechBubbleView;
import tek.games.net.jigsawpuzzle.ui.components.ThemeOption;
import tek.games.net.jigsawpuzzle.ui.components.TouchHandler;
import tek.games.net.jigsawpuzzle.ui.components.ZoomableLayout;

import uf.ActionDialog;
import uf.BackgroundPreviewDialog;
import uf.BackgroundThemeDialog;
import uf.MusicDialog;
import uf.PanLockDialog;
import uf.PieceHintDialog;
import uf.ZoomPreviewDialog;

import vf.GameAction;
import vf.GameActionListener;

/**
 * The GameActionListener methods at the end of the class are the entry points for menu actions,
 * completion messages and text or confirmation requests; the ones that touch views move to the
 * main thread when called from another thread. isReady and getDialogTheme come from
 * PuzzlePlayBase.
 */
public class PuzzlePlayActivity extends PuzzlePlayBase implements GameActionListener {
    /**
     * Created without a Looper, so it binds to the thread that constructs the activity, the main
     * thread. Every delayed post in this class goes through it, which lets onDestroy cancel them
     * all with one removeCallbacksAndMessages(null) call.
     */
    private final Handler handler = new Handler();
    private FrameLayout mainContainer;
    private CompositeButton optionsMenuButton;
    private CompositeButton homeMenuButton;
    private CompositeButton panLockButton;
    private CompositeButton edgeFilterButton;
    private PuzzlePieceInventory pieceInventory;
    private PuzzleBoardView boardView;
    private MainMenuFragment mainMenuFragment;
    private OptionsMenuFragment optionsMenuFragment;
    private ZoomableLayout zoomLayout;
    private PuzzlePreviewWindow previewWindow;
    private RelativeLayout inventoryHolder;
    private DragContainer dragContainer;
    private LoadingView loadingView;
    private LabelView toastLabel;
    private FrameLayout toastHolder;
    private SpeechBubbleView speechBubble;
    private PuzzleCompletionFullScreenView completionView;
    private NextPuzzleToPlayView nextPuzzleView;
    private RelativeLayout bannerAdHolder;
    private RelativeLayout completionHolder;
    private PieceHintDialog pieceHintDialog;
    private AdManager adManager;
    private RelativeLayout nativeAdHolder;
    private RelativeLayout imageInfoPanel;
    private LabelView descriptionLabel;
    private LabelView artistLabel;
    private PanLockDialog panLockDialog;
    private BackgroundThemeDialog backgroundThemeDialog;
    private MusicDialog musicDialog;
    private RelativeLayout altInfoPanel;
    private LabelView altDescriptionLabel;
    private LabelView altArtistLabel;
    private LabelView genAiLabel;
    private LabelView altGenAiLabel;
    /**
     * zoomScale, zoomX and zoomY hold the last zoom state that onZoomChanged accepted for
     * inventory filtering, starting at scale 1 and offset 0. They are the baseline for the change
     * thresholds and the box togglePreview draws on the preview window.
     */
    private float zoomScale = 1f;
    private int zoomX = 0;
    private int zoomY = 0;
    /**
     * Read from the isInGameMagicZoomOn preference in buildUi and flipped by toggleMagicZoom.
     * While true, accepted zoom changes limit the inventory to the visible board rectangle.
     * showTutorial and runTutorialFlow declare local variables of the same name that read the
     * preference directly, so they do not see a toggle made in this session.
     */
    private boolean magicZoomOn = false;
    /**
     * True from showLoading until hideLoading. doBuildPieces checks it between its steps and stops
     * without calling back once it turns false, which onDestroy does. saveProgress and
     * verifySavedProgress do nothing while it is true.
     */
    private boolean loading = false;
    /**
     * Raw JSON text from the intent extras. parsePuzzleMetadata reads artist, description and
     * flags from it, and saveHistory hands it to PuzzleConfig.create for the history entry.
     */
    private String puzzleItem = "";
    /**
     * First read from the extras, then overwritten in doBuildPieces with whether the board or
     * inventory holds saved state. It decides whether pieces are restored or dealt fresh, and it
     * gates the zoom tutorial and the completed-on-load check.
     */
    private boolean fromHistory = false;
    private boolean templatedPuzzle = false;
    private boolean rotationEnabled = false;
    private String puzzleUuid = "";
    private String metaDataPath = "";
    private String imagePath = "";
    /**
     * Set by doBuildPieces to the number of built pieces. It is the total for the progress
     * percentage, the mismatch check on completion, and the 130 and 200 piece thresholds of the
     * tutorials.
     */
    private int pieceCount = 0;
    private int coinAward = 0;
    private int starAward = 0;
    private boolean mysteryPuzzle = false;
    private String artistName = "";
    private String imageDescription = "";
    /**
     * Stays -1 until parsePuzzleMetadata reads the puzzle's flag; only the value 1 makes
     * genAiLabel and altGenAiLabel visible.
     */
    private int artistFlag = -1;
    /**
     * Read from the showLeftHandedView preference in onCreate. It picks the layout, the bubble
     * drawables, the touch side of the inventory, and is passed to scatter, sweep, the dialogs and
     * the ad loaders.
     */
    private boolean leftHandedUi = false;
    /**
     * Time of the last lock icon refresh, so refreshLockIcon changes the icon at most once per
     * second.
     */
    private long lastLockIconTime = 0;
    /**
     * zoomThreshold, zoomThrottleMs and lastZoomTime belong to onZoomChanged. The first two stay 0
     * until the first magic zoom change, when they are set from the platform version; 0 means not
     * yet computed.
     */
    int zoomThreshold = 0;
    long zoomThrottleMs = 0;
    long lastZoomTime = 0;
    /**
     * Set by showCompletion. It stops saveProgress from writing history for a finished game,
     * switches verifySavedProgress to its cleanup branch, and is written to the instance state so
     * a recreated activity goes home instead of rebuilding.
     */
    private boolean puzzleCompleted = false;
    /**
     * List delivered by loadRecentPuzzles. It stays null on low-memory devices, where loading is
     * skipped, and until the result arrives; showNextPuzzle does nothing while it is null or
     * empty.
     */
    private ArrayList historyList = null;
    private PuzzleTutorialView tutorialView;
    /**
     * One-shot guard, so maybePreloadAds asks for ads at most once per activity.
     */
    private boolean adsPreloaded = false;
    /**
     * Once true, maybeShowHint returns false for the rest of this activity. It is set when board
     * hints are disabled, when no stored piece location hints remain, or when the player declines
     * a hint.
     */
    private boolean hintsExhausted = false;
    /**
     * Keeps onInventoryCountChanged to one pending delayed filter check at a time; the posted
     * runnable clears it.
     */
    private boolean inventoryChangePending = false;
    /**
     * Keeps scheduleInventoryCheck to one pending empty-inventory check; the posted runnable
     * clears it after its check.
     */
    boolean inventoryCheckScheduled = false;
    /**
     * Guard of saveHistory, so an overlapping save is dropped instead of queued.
     */
    private boolean savingHistory = false;
    /**
     * The last save thread. saveHistoryAsync starts another only once it has ended, and
     * verifySavedProgress waits for it.
     */
    private Thread saveThread;
    /**
     * Set when showGhostImageHint shows its bubble. The inGameBackgroundPreviewSeen preference is
     * set only when the player opens the ghost image, so this field stops the same hint from
     * repeating within one game.
     */
    private boolean ghostHintShown = false;
    /**
     * Counts piece location hints the board actually showed. nextHintThreshold uses it to raise
     * the number of pieces that must remain before the next hint is offered.
     */
    private int pieceHintsShown = 0;
    /**
     * The dialog from the last showConfirmDialog call; its listener reads this field to dismiss
     * it.
     */
    ActionDialog confirmDialog;


    /**
     * Last check of saved progress, run from onDestroy. It first waits for a save still running,
     * such as the one onPause started. For an unfinished game with more than one item left and no
     * active history, it saves again, waits, and reports if history is still missing. For
     * a completed game it deletes any history left behind. It does nothing while loading, so a
     * game destroyed during the build is left as it is.
     */
    private void verifySavedProgress() {
        try {
            // Blocks the calling thread, the main thread when called from onDestroy, until the
            // save started by onPause has written its data, so the history check below sees the
            // finished result.
            if (saveThread != null) saveThread.join();
            if (boardView != null && pieceInventory != null && !loading && !puzzleCompleted) {
                // Counts board items plus inventory items. A total of 1 or less, or an empty
                // board, means there is nothing worth restoring, so the method returns without
                // checking.
                int totalItems = (boardView.getItemCount() + pieceInventory.getAllItemsCount());
                if (boardView.getItemCount() <= 0 || totalItems <= 1) return;
                if (PuzzleRepository.getInstance(this).hasActiveHistory(puzzleUuid, metaDataPath, rotationEnabled)) {
                    AppUtils.logInfo("PuzzlePlayActivity", "We are good! game progress is saved!");
                    return;
                }
                AppUtils.logDebug("PuzzlePlayActivity", "Progress is NOT saved! b: " + boardView.getItemCount() + ", " + boardView.hasUnsavedState() + " i: " + pieceInventory.getAllItemsCount() + ", " + pieceInventory.hasUnsavedState());
                // A second save is attempted only when a view still reports unsaved state;
                // otherwise the missing history is just reported below.
                if (boardView.hasUnsavedState() || pieceInventory.hasUnsavedState()) {
                    // saveProgress(true) passes validateAfterSave to saveHistory, which may delete
                    // the history when the views hold no saved state. The join after it waits for
                    // that thread before the history is checked again.
                    saveProgress(true);
                    if (saveThread != null) saveThread.join();
                }
                if (PuzzleRepository.getInstance(this).hasActiveHistory(puzzleUuid, metaDataPath, rotationEnabled)) {
                    AppUtils.logDebug("PuzzlePlayActivity", "Progress data is NOW available");
                } else {
                    AppUtils.logDebug("PuzzlePlayActivity", "Progress data is NOT available");
                    String logMsg = "Progress is NOT saved! b: " + boardView.getItemCount() + ", " + boardView.hasUnsavedState() + " i: " + pieceInventory.getAllItemsCount() + ", " + pieceInventory.hasUnsavedState();
                    // The failure goes both to the analytics event and to the error report, with
                    // the board and inventory counts and their unsaved flags in the message.
                    logGameEvent("game_error", "doEndGameSanityChecks", logMsg);
                    AppUtils.reportError("PuzzlePlayActivity", logMsg, new Exception("PuzzlePlayActivity -> doEndGameSanityChecks"));
                }
                AppUtils.logDebug("PuzzlePlayActivity", "Progress is NOT saved! b: " + boardView.getItemCount() + ", " + boardView.hasUnsavedState() + " i: " + pieceInventory.getAllItemsCount() + ", " + pieceInventory.hasUnsavedState());
                return;
            }
            // For a finished game any history entry is stale: deleteActiveHistory(true) clears the
            // views' saved state and the repository entry, so the puzzle is not offered for
            // resuming.
            if (boardView != null && pieceInventory != null && !loading && puzzleCompleted) {
                if (PuzzleRepository.getInstance(this).hasActiveHistory(puzzleUuid, metaDataPath, rotationEnabled)) {
                    AppUtils.logDebug("PuzzlePlayActivity", "Progress data is still available for a completed puzzle!");
                    deleteActiveHistory(true);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the full tutorial to a first-time player, when forced, or when rotation is on and its
     * tutorial was not seen; the full tutorial then chains to showPreviewHint. Other players only
     * get the zoom tutorial, and only for a fresh game of more than 200 pieces with magic zoom on.
     * Example: tutorial seen, rotation off, not forced, 250 pieces, new game gives the zoom
     * tutorial; the same game with 150 pieces shows nothing.
     */
    private void showTutorial(boolean force) {
        boolean tutorialSeen = PrefsStore.getInstance(this).getBoolean("isGameTutorialSeen", false);
        boolean zoomTutorialSeen = PrefsStore.getInstance(this).getBoolean("isGameZoomOnlyTutorialSeen", false);
        // Local variable read from the preference with a default of true; it shadows the field of
        // the same name.
        boolean magicZoomOn = PrefsStore.getInstance(this).getBoolean("isInGameMagicZoomOn", true);
        boolean rotationTutorialSeen = PrefsStore.getInstance(this).getBoolean("isGameRotatingTutorialSeen", false);
        if (tutorialSeen && (rotationTutorialSeen || !rotationEnabled) && !force) {
            if (magicZoomOn && !zoomTutorialSeen && pieceCount > 200 && !fromHistory) {
                // Touch pass-through is turned off so the tutorial takes the player's touches
                // while it is shown.
                tutorialView.setTouchPassThrough(false);
                tutorialView.showZoomTutorial(new PuzzleTutorialView.TutorialListener() {
                    @Override
                    public void onCompleted() {
                        PrefsStore.getInstance(PuzzlePlayActivity.this).putValue("isGameZoomOnlyTutorialSeen", "true");
                        showPreviewHint(force);
                    }

                    @Override
                    public void onSkipped() {
                        PrefsStore.getInstance(PuzzlePlayActivity.this).putValue("isGameZoomOnlyTutorialSeen", "true");
                        showPreviewHint(force);
                    }
                });
                return;
            }
            return;
        }
        tutorialView.setTouchPassThrough(false);
        // The board's target area is handed over before showing, so the tutorial can frame where
        // pieces belong.
        tutorialView.setPuzzleAreaFrame(boardView.getPuzzleTargetArea());
        // The first flag asks for the full tutorial when it was never seen or is forced; the third
        // is true for puzzles of more than 130 pieces.
        tutorialView.showTutorial(!tutorialSeen || force, rotationEnabled, pieceCount > 130, new PuzzleTutorialView.TutorialListener() {
            @Override
            public void onCompleted() {
                // Completing and skipping write the same flags, so a skipped tutorial counts as
                // seen and is not offered again unforced.
                PrefsStore.getInstance(PuzzlePlayActivity.this).putValue("isGameTutorialSeen", "true");
                if (rotationEnabled) {
                    PrefsStore.getInstance(PuzzlePlayActivity.this).putValue("isGameRotatingTutorialSeen", "true");
                }
                showPreviewHint(force);
            }

            @Override
            public void onSkipped() {
                PrefsStore.getInstance(PuzzlePlayActivity.this).putValue("isGameTutorialSeen", "true");
                if (rotationEnabled) {
                    PrefsStore.getInstance(PuzzlePlayActivity.this).putValue("isGameRotatingTutorialSeen", "true");
                }
                showPreviewHint(force);
            }
        });
    }

    /**
     * Passes every inventory item and the currently visible zoom area to the board's scatter,
     * together with leftHandedUi.
     */
    private void scatterPieces() {
        if (boardView != null && pieceInventory != null) {
            boardView.scatter(pieceInventory.getItems(), zoomLayout.getArea(), leftHandedUi);
        }
    }

    /**
     * Returns true only when the bubble was actually shown, which maybeShowHint passes on as its
     * own result. It shows only for puzzles that are not templated and only while the player has
     * never opened the ghost image.
     */
    private boolean showGhostImageHint(long reqTime) {
        boolean result = false;
        try {
            boolean alreadySeen = PrefsStore.getInstance(this).getBoolean("inGameBackgroundPreviewSeen", false);
            if (!templatedPuzzle && !alreadySeen && speechBubble != null && optionsMenuButton != null && boardView != null) {
                // The edge-filter hint is marked seen as well, so showEdgeFilterHint and the edge
                // step of maybeShowHint stay quiet and two bubbles are not queued for the same
                // button area.
                PrefsStore.getInstance(this).putValue("isEdgeFilterHintSeen", "true");
                if (leftHandedUi) {
                    // The bubble points at optionsMenuButton and runs from reqTime until 5500 ms
                    // later; only the drawable differs between the left- and right-handed layouts.
                    speechBubble.showBubble(R.string.show_ghost_image, 112, 78, optionsMenuButton, 8, 1, reqTime, reqTime + 5500, true, true, R.drawable.speech_bubble_left);
                } else {
                    speechBubble.showBubble(R.string.show_ghost_image, 112, 78, optionsMenuButton, 8, 1, reqTime, reqTime + 5500, true, true, R.drawable.speech_bubble_right);
                }
                result = true;
                ghostHintShown = true;
                AppUtils.logInfo("PuzzlePlayActivity", "showGhostImageHint");
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
        return result;
    }

    /**
     * Only the field changes here; no preference is written. Turning the zoom off sets the
     * inventory's bounding-box filter to null; turning it on applies no filter until the next zoom
     * change passes the thresholds in onZoomChanged.
     */
    private void toggleMagicZoom() {
        if (!magicZoomOn) {
            magicZoomOn = true;
            showMessageRes(R.string.magic_zoom_enabled, 7500L);
        } else {
            magicZoomOn = false;
            if (pieceInventory != null) {
                pieceInventory.setBoundingBoxInventoryFilter(null);
            }
            showMessageRes(R.string.magic_zoom_disabled, 7500L);
        }
        logGameEvent("game_options", "magic_zoom", String.valueOf(magicZoomOn));
    }

    /**
     * The bubble is hidden first so it does not sit over the opening menu. For puzzles that are
     * not templated, opening the menu marks the extra-menu tutorial step as seen, which
     * runTutorialFlow reads.
     */
    private void showHomeMenu() {
        if (speechBubble != null) {
            speechBubble.hideBubble(false, false);
        }
        homeMenuButton.setImageDrawableResource(R.drawable.ic_puzzle_piece_crown_cut_out_alt);
        mainMenuFragment.showMenu(homeMenuButton);
        if (!templatedPuzzle) {
            PrefsStore.getInstance(this).putValue("gameExtraMenuTutorialSeen", "true");
        }
    }

    /**
     * Turning the filter on needs at least one edge piece in the inventory; with none, only the
     * icon stays and the empty-inventory check is scheduled. The check fires only when the
     * inventory holds no items at all.
     */
    private void toggleEdgeFilter() {
        if (pieceInventory != null) {
            AppUtils.logInfo("PuzzlePlayActivity", "doMenuEdgeFilterToggle -> current state: " + pieceInventory.isEdgeFilterOn());
            if (pieceInventory.isEdgeFilterOn()) {
                pieceInventory.setEdgeFilter(false, true);
                edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_white_48dp);
            } else if (pieceInventory.getEdgeItemsCount() > 0) {
                pieceInventory.setEdgeFilter(true, true);
                edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_edge_white_48dp);
            }
            scheduleInventoryCheck(500L);
        }
        if (!templatedPuzzle) {
            PrefsStore.getInstance(this).putValue("gameEdgeFilterTutorialSeen", "true");
        }
    }

    /**
     * Called from onCreate before buildUi, so views are looked up here. This is the only place
     * dragContainer is assigned, and buildUi relies on it, so showLoading must run first. loading
     * is set before anything else so the build thread sees it as true.
     */
    private void showLoading() {
        loading = true;
        if (loadingView == null) {
            loadingView = (LoadingView) findViewById(R.id.loadingView);
        }
        if (dragContainer == null) {
            dragContainer = (DragContainer) findViewById(R.id.mainLayout);
        }
        dragContainer.setVisibility(View.GONE);
        loadingView.startLoading();
    }

    /**
     * Mystery puzzles only get the menu item unchecked and a toast. Otherwise the board's
     * background preview is toggled, and the inGameBackgroundPreviewOn preference records the
     * choice for fadeInBackground in later games.
     */
    private void toggleGhostImage() {
        try {
            if (!mysteryPuzzle) {
                if (boardView != null) {
                    PrefsStore.getInstance(this).putValue("inGameBackgroundPreviewSeen", "true");
                    if (boardView.isBackgroundPreviewOn()) {
                        boardView.hideBackgroundPreview(0L);
                        PrefsStore.getInstance(this).putValue("inGameBackgroundPreviewOn", "false");
                        return;
                    } else {
                        PrefsStore.getInstance(this).putValue("inGameBackgroundPreviewOn", "true");
                        // The opacity starts at the value the alpha dialog saved earlier.
                        final int imageAlpha = BackgroundPreviewDialog.getSavedAlpha(this, false);
                        // The second argument is 2 when AppUtils.isMemoryAvailable(256) reports
                        // true and 3 otherwise.
                        boardView.showBackgroundPreview(imageAlpha, AppUtils.isMemoryAvailable(256) ? 2 : AppUtils.isLowMemoryDevice() ? 3 : 3);
                        new BackgroundPreviewDialog(this, 2500L, leftHandedUi, new BackgroundPreviewDialog.BackgroundPreviewListener() {
                            @Override
                            public void onAlphaChanged(int newAlpha) {
                                // Only alpha values from 1 to 255 reach the board; 0 and anything
                                // above 255 are ignored.
                                if (newAlpha > 0 && newAlpha < 256 && PuzzlePlayActivity.this.boardView != null) {
                                    PuzzlePlayActivity.this.boardView.setBackgroundPreviewAlpha(newAlpha);
                                }
                            }
                        }).show();
                        return;
                    }
                }
                return;
            }
            if (optionsMenuFragment != null) {
                optionsMenuFragment.uncheckGhostImage();
            }
            showStringToast(R.string.option_unavailable_in_mystery_puzzle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the next-puzzle view only when the recent list has arrived, is not empty, and the view
     * is still hidden, so calls from loadRecentHistory and from the completion flow show it once.
     * runOnUiThread runs the block at once on the main thread and posts it from any other thread.
     */
    private void showNextPuzzle(long reqTime) {
        try {
            if (historyList != null && historyList.size() > 0 && nextPuzzleView != null && nextPuzzleView.getVisibility() == View.GONE) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (PuzzlePlayActivity.this.nextPuzzleView != null) {
                            PuzzlePlayActivity.this.nextPuzzleView.show(reqTime, historyList, false, -1L, false, true);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * For puzzles that are not mystery puzzles, the first call shows the preview window, later
     * calls hide it. The preview bitmap is built only when the window has none yet, so reopening
     * reuses the first image.
     */
    private void togglePreview() {
        try {
            if (!mysteryPuzzle) {
                if (boardView != null && previewWindow != null) {
                    if (previewWindow.getVisibility() == View.GONE) {
                        int[] cropTL = boardView.getPreviewCropOffset(5);
                        // The window scale is 100 divided by the saved screen percent: a saved 25
                        // percent gives 4.0. The dialog callback recomputes it the same way.
                        float windowScale = 100.0f / ZoomPreviewDialog.getSavedScreenPercent(this);
                        if (!previewWindow.hasImage()) {
                            // The sample size is 3 when 256 MB are available, otherwise 4.
                            int sampleSize;
                            if (AppUtils.isMemoryAvailable(256)) {
                                sampleSize = 3;
                            } else {
                                AppUtils.isLowMemoryDevice();
                                sampleSize = 4;
                            }
                            Bitmap src = boardView.getPreviewBitmap(sampleSize);
                            previewWindow.setImage(src, 5.0f, windowScale, cropTL[0], cropTL[1]);
                        }
                        previewWindow.show();
                        // The zoom box comes from the last accepted zoom state, not from the live
                        // gesture.
                        Rect zoomPointRect = computeZoomRect(zoomX, zoomY, zoomScale);
                        previewWindow.setZoomBoundingBox(zoomPointRect);
                        new ZoomPreviewDialog(this, 2500L, leftHandedUi, new ZoomPreviewDialog.ZoomPreviewListener() {
                            @Override
                            public void onScreenPercentChanged(int newScreenPercent) {
                                // Values of 0 or less are ignored, which also keeps the division
                                // below from dividing by zero.
                                if (newScreenPercent > 0 && previewWindow != null) {
                                    previewWindow.setScale(5.0f, 100.0f / newScreenPercent);
                                }
                            }
                        }).show();
                        return;
                    }
                    previewWindow.hide();
                    return;
                }
                return;
            }
            if (optionsMenuFragment != null) {
                optionsMenuFragment.uncheckPreview();
            }
            showStringToast(R.string.option_unavailable_in_mystery_puzzle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the hint bubble, marks the option-menu tutorial step as seen for puzzles that are not
     * templated, and schedules an empty-inventory check for 500 ms later.
     */
    private void showOptionsMenu() {
        if (speechBubble != null) {
            speechBubble.hideBubble(false, false);
        }
        optionsMenuButton.setImageDrawableResource(R.drawable.ic_menu_white_48dp);
        optionsMenuFragment.showMenu(optionsMenuButton);
        if (!templatedPuzzle) {
            PrefsStore.getInstance(this).putValue("gameOptionMenuTutorialSeen", "true");
        }
        scheduleInventoryCheck(500L);
    }

    private void showBackgroundDialog() {
        if (backgroundThemeDialog != null) {
            backgroundThemeDialog.show();
        }
    }

    /**
     * Returns true when the dialog is shown, not when the player accepts it; it returns false for
     * templated puzzles, a null piece, or once the player chose never to be asked again. A new
     * dialog is built on each call.
     */
    private boolean showPieceLocationHint(final PuzzlePiece piece, final int hintsLeft) {
        try {
            if (!templatedPuzzle && boardView != null) {
                boolean shouldAsk = PrefsStore.getInstance(this).getBoolean("showPieceLocationHintDialog", true);
                if (piece != null && shouldAsk) {
                    pieceHintDialog = new PieceHintDialog(this, super.getDialogTheme(), new PieceHintDialog.PieceHintListener() {
                        @Override
                        public void onCancelled() {
                        }

                        @Override
                        public void onButtonClicked(String returnCode, boolean neverAgain) {
                            if (pieceHintDialog != null) {
                                if (neverAgain) {
                                    logGameEvent("PieceLocationHint1", "Never", "Never");
                                }
                                // Stores the inverse of neverAgain, so ticking the box writes
                                // false and later calls skip the dialog.
                                PrefsStore.getInstance(PuzzlePlayActivity.this).putValue("showPieceLocationHintDialog", String.valueOf(neverAgain == false));
                                if (returnCode.equalsIgnoreCase("Positive")) {
                                    if (boardView != null) {
                                        pieceHintDialog.closeWithCallback(new ResultCallback() {
                                            @Override
                                            public void onResult(Object result) {
                                                // The stored hint count is lowered only when the
                                                // board reports it showed the location. Example:
                                                // with hintsLeft 3 the preference becomes 2 and
                                                // pieceHintsShown goes up by one.
                                                boardView.showPieceLocation(piece, 200, true, new ResultCallback() {
                                                    @Override
                                                    public void onResult(Object result) {
                                                        if (((Boolean) result).booleanValue()) {
                                                            PrefsStore.getInstance(PuzzlePlayActivity.this).putValue("availablePieceLocationHints", String.valueOf(hintsLeft - 1));
                                                            pieceHintsShown++;
                                                            AppUtils.logInfo("PuzzlePlayActivity", "showPieceLocationHint");
                                                            logGameEvent("PieceLocationHint1", "ShowHint", "ShowHint");
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                        return;
                                    } else {
                                        return;
                                    }
                                }
                                // Any answer other than Positive counts as declining: no more
                                // hints are offered for the rest of this game.
                                logGameEvent("PieceLocationHint1", "SkipHint", "SkipHint");
                                hintsExhausted = true;
                                pieceHintDialog.dismiss();
                            }
                        }
                    });
                    pieceHintDialog.setHintCount(hintsLeft);
                    pieceHintDialog.show();
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            AppUtils.logException(ex);
            return false;
        }
    }

    private void showMusicDialog() {
        if (musicDialog != null) {
            musicDialog.show();
        }
    }

    /**
     * Runs once ever, and only when the tutorial flow was not forced. The bubble points at
     * optionsMenuButton and runs from 1000 ms to 5500 ms.
     */
    private void showPreviewHint(boolean force) {
        try {
            boolean hintSeen = PrefsStore.getInstance(this).getBoolean("isPuzzlePreviewHintSeen", false);
            if (!force && !hintSeen) {
                PrefsStore.getInstance(this).putValue("isPuzzlePreviewHintSeen", "true");
                if (leftHandedUi) {
                    speechBubble.showBubble(R.string.show_puzzle_preview, 112, 78, optionsMenuButton, 8, 1, 1000L, 5500L, true, true, R.drawable.speech_bubble_left);
                } else {
                    speechBubble.showBubble(R.string.show_puzzle_preview, 112, 78, optionsMenuButton, 8, 1, 1000L, 5500L, true, true, R.drawable.speech_bubble_right);
                }
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Cancelling the dialog reports true to the callback. Choosing the OK action dismisses the
     * dialog when the field is set and calls the callback directly only when it is null. The
     * message is set only when it is not empty.
     */
    private void showConfirmDialog(String title, String message, final ResultCallback callback) {
        confirmDialog = new ActionDialog(this, super.getDialogTheme(), new ActionDialog.ActionDialogListener() {
            @Override
            public void onCancelled() {
                if (callback != null) {
                    callback.onResult(true);
                }
            }

            @Override
            public void onActionSelected(String returnCode) {
                if (confirmDialog != null) {
                    confirmDialog.dismiss();
                } else if (callback != null) {
                    callback.onResult(true);
                }
            }
        });
        confirmDialog.setup(-1, -1, -1, R.string.ok_with_space, R.drawable.ic_check_gold_48dp, -1, -1, -1, -1);
        confirmDialog.setTitleText(title);
        confirmDialog.hideCloseButton();
        confirmDialog.hideIcon();
        if (message != null && !message.isEmpty()) {
            confirmDialog.setMessageText(message);
        }
        confirmDialog.show();
    }

    /**
     * Each message fades the shared toastHolder in over 500 ms, then fades it out over the given
     * duration, and hides it with GONE when that ends.
     */
    private void showToastMessage(String message, final long duration) {
        toastLabel.setText(message);
        Animation fadeIn = new AlphaAnimation(0.0F, 1.0F);
        fadeIn.setDuration(500L);
        toastHolder.startAnimation(fadeIn);
        toastHolder.setVisibility(View.VISIBLE);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Animation fadeOut = new AlphaAnimation(2.5f, 0.0f);
                fadeOut.setDuration(duration);
                toastHolder.startAnimation(fadeOut);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        toastHolder.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * A null string, a parse failure or a null config leaves the fields at their defaults, so
     * showImageInfo and the mystery checks behave as for a plain puzzle with no description.
     */
    private void parsePuzzleMetadata(String puzzleMetaData) {
        if (puzzleMetaData != null) {
            try {
                PuzzleConfig puzzle = PuzzleConfig.fromJson(new JSONObject(puzzleMetaData));
                if (puzzle != null) {
                    mysteryPuzzle = puzzle.isMystery();
                    artistName = puzzle.getArtist();
                    imageDescription = puzzle.getDescription();
                    artistFlag = puzzle.getGenAiFlag();
                }
            } catch (Exception ex) {
                AppUtils.logException(ex);
            }
        }
    }

    /**
     * Shows the full background image at alpha 225 when play starts, then after reqTime either
     * fades it to the saved alpha over 900 ms or hides it over 900 ms, according to the
     * inGameBackgroundPreviewOn preference, and checks or unchecks the ghost-image item to match.
     * Mystery puzzles skip it entirely.
     */
    private void fadeInBackground(long reqTime) {
        if (boardView != null && !mysteryPuzzle) {
            try {
                boardView.showBackgroundPreview(225, AppUtils.isLowMemoryDevice() ? 3 : 2);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (boardView != null) {
                                trackButtonEvent(0L, "puzzle_background_fade_out");
                                if (PrefsStore.getInstance(PuzzlePlayActivity.this).getBoolean("inGameBackgroundPreviewOn", false)) {
                                    int alpha = BackgroundPreviewDialog.getSavedAlpha(PuzzlePlayActivity.this, true);
                                    boardView.fadeInBackgroundPreview(900L, alpha);
                                    optionsMenuFragment.checkGhostImage();
                                } else {
                                    boardView.hideBackgroundPreview(900L);
                                    optionsMenuFragment.uncheckGhostImage();
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, reqTime);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * True only when the current thread's looper is the main looper; the message and dialog
     * methods use it to decide whether to post to the main thread.
     */
    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Returns the content view's width and height on API 28 and later or in debug mode, otherwise
     * {0, 0}. buildUi hands the result to AppUtils.getScreenMetrics.
     */
    private int[] getContentSize() {
        int[] contentSize = {0, 0};
        try {
            if (AppUtils.isDebugMode() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                View content = findViewById(android.R.id.content);
                if (content != null) {
                    contentSize[0] = content.getWidth();
                    contentSize[1] = content.getHeight();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return contentSize;
    }

    /**
     * Grows by 5 for each hint already shown and is capped at maxLimit. Example with base 10 and
     * cap 15: 0 hints shown gives 5, 1 gives 10, 2 gives 15, and 3 gives 20 capped to 15. With
     * base 20 and cap 20: 0 gives 15, then 20 from the first hint on.
     */
    private int nextHintThreshold(int base, int hintsShown, int maxLimit) {
        return Math.min(base + ((hintsShown - 1) * 5), maxLimit);
    }

    /**
     * Returns false while zoomLayout is null, so togglePanLock treats a missing layout as
     * unlocked.
     */
    private boolean isPanLocked() {
        return zoomLayout != null ? zoomLayout.getPanLockState() : false;
    }

    /**
     * Starts at the origin and spans metrics[0] plus metrics[3] and metrics[4] across, and
     * metrics[1] plus metrics[5] and metrics[6] down. Example: {1000, 600, x, 0, 40, 20, 10} gives
     * a rect of 1040 by 630.
     */
    private Rect getOuterRect(int[] metrics) {
        Rect rect = new Rect();
        rect.left = 0;
        rect.top = 0;
        rect.right = metrics[0] + metrics[3] + metrics[4];
        rect.bottom = metrics[1] + metrics[5] + metrics[6];
        return rect;
    }

    /**
     * With metrics[4] or metrics[5] above zero, a 2 dp border is taken from top and bottom and a
     * border scaled by the width-to-height ratio from left and right. Example: metrics {1200, 800,
     * x, 0, 40, 20, 10} and 2 dp = 4 px give ratio 1.5 and inset 6, so left 46, top 24, right
     * 1194, bottom 806. Without those margins there is no border.
     */
    private Rect getInnerRect(int[] metrics) {
        int horizontalInset = 0;
        int borderWidth = 0;
        if (metrics[4] > 0 || metrics[5] > 0) {
            float aspectRatio = (float) metrics[0] / metrics[1];
            borderWidth = AppUtils.dpToPx(this, 2);
            horizontalInset = Math.round(borderWidth * aspectRatio);
        }
        Rect rect = new Rect();
        rect.left = metrics[4] + horizontalInset;
        rect.top = metrics[5] + borderWidth;
        rect.right = metrics[0] + metrics[3] - horizontalInset;
        rect.bottom = metrics[1] + metrics[6] - borderWidth;
        return rect;
    }

    /**
     * Maps the visible part of the zoom layout to board coordinates: the layout size is divided by
     * the scale and added to the offset. Example: a 1000 by 800 layout at scale 2 with offset
     * (300, 100) gives (300, 100, 800, 500). Any exception, such as a missing zoomLayout, yields
     * an empty rect.
     */
    private Rect computeZoomRect(int newZoomX, int newZoomY, float newZoomScale) {
        try {
            Rect rect = new Rect();
            rect.set(newZoomX, newZoomY, Math.round(newZoomX + (zoomLayout.getWidth() / newZoomScale)), Math.round(newZoomY + (zoomLayout.getHeight() / newZoomScale)));
            return rect;
        } catch (Exception ex) {
            AppUtils.logException(ex);
            return new Rect();
        }
    }

    /**
     * True when either the board or the inventory has saved state under this puzzle id, cut path
     * and rotation setting, so rotated and unrotated games of the same puzzle are looked up
     * separately.
     */
    public static boolean hasSavedState(Context context, String metaDataPath, boolean rotationEnabled, String puzzleUuid) {
        return PuzzleBoardView.savedStateExists(context, metaDataPath, rotationEnabled, puzzleUuid)
                || PuzzlePieceInventory.savedStateExists(context, metaDataPath, rotationEnabled, puzzleUuid);
    }

    /**
     * Clears loading even when the views are missing. The image info panel, shown by showImageInfo
     * while loading, is hidden as the play area appears.
     */
    private void hideLoading() {
        loading = false;
        if (loadingView != null) {
            loadingView.stopLoading();
            imageInfoPanel.setVisibility(View.GONE);
            dragContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Schedules only when the inventory is empty right now and no check is pending. The check runs
     * again after the delay and calls onInventoryEmpty on the board only if the inventory is still
     * empty then.
     */
    private void scheduleInventoryCheck(long reqTime) {
        if (pieceInventory != null && pieceInventory.getAllItemsCount() == 0 && !inventoryCheckScheduled) {
            inventoryCheckScheduled = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (pieceInventory != null && pieceInventory.getAllItemsCount() == 0) {
                            boardView.onInventoryEmpty();
                        }
                        inventoryCheckScheduled = false;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, reqTime);
        }
    }

    /**
     * Skipped on low-memory devices, so the next-puzzle view never appears there. If the
     * completion view is already up when the list arrives it is shown at once; otherwise
     * showCompletion's onFinished shows it, so either arrival order works.
     */
    private void loadRecentHistory() {
        if (!AppUtils.isLowMemoryDevice()) {
            PuzzleRepository.getInstance(this).loadRecentPuzzles(puzzleUuid, 25, new ResultCallback() {
                @Override
                public void onResult(Object result) {
                    if (result != null && (result instanceof ArrayList) && nextPuzzleView != null && completionView != null) {
                        try {
                            historyList = (ArrayList) result;
                            if (completionView.isCompletionShown()) {
                                showNextPuzzle(0L);
                            }
                        } catch (Exception ex) {
                            AppUtils.logException(ex);
                        }
                    }
                }
            });
        }
    }

    /**
     * Opens the puzzle list and calls finishAffinity, which finishes this activity together with
     * the activities below it in the task that share its affinity. onCreate uses it when a
     * finished puzzle is recreated.
     */
    private void navigateHome(long reqTime) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    AppUtils.logInfo("PuzzlePlayActivity", "navigateBackToHome");
                    Intent i = new Intent(PuzzlePlayActivity.this, PuzzleListActivity.class);
                    startActivity(i);
                    PuzzlePlayActivity.this.overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
                    ActivityCompat.finishAffinity(PuzzlePlayActivity.this);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, reqTime);
    }

    /**
     * Applies the chosen theme to board and inventory and logs its name; the initial theme set in
     * buildUi does not go through here, so it is not logged.
     */
    private void applyBackground(ThemeOption opt) {
        if (boardView != null && pieceInventory != null && opt != null) {
            boardView.setBackgroundTheme(opt.getName(), opt.getBoardImage());
            pieceInventory.setInventoryBackgroundImage(opt.getInventoryImage());
            logGameEvent("game_options", "background_theme", opt.getName());
        }
    }

    /**
     * Turns the music preference on, then restarts playback 500 ms after the board reports the old
     * track stopped. The file name is only logged; playMusic takes no argument.
     */
    private void applyMusic(String fileName) {
        if (boardView != null) {
            PrefsStore.getInstance(this).putValue("isInGameBackgroundMusicOn", "true");
            boardView.stopMusic(new ResultCallback() {
                @Override
                public void onResult(Object result) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            boardView.playMusic();
                        }
                    }, 500L);
                }
            });
            logGameEvent("game_options", "background_music", fileName);
        }
    }

    /**
     * Only two transitions matter. An inventory that stays at zero schedules the empty check after
     * 1000 ms. An inventory going from zero to some pieces gets one delayed check: if filters now
     * hide every piece, the edge filter is switched off first and then the bounding-box filter is
     * set to null, so the returned pieces become visible. Example: a piece dropped back outside
     * the magic zoom area is hidden, so after 1 s the zoom filter is removed.
     */
    private void onInventoryCountChanged(final int oldCount, final int newCount) {
        if (oldCount != 0 || newCount <= 0 || inventoryChangePending) {
            if (oldCount == 0 && newCount == 0) {
                scheduleInventoryCheck(1000L);
                return;
            }
            return;
        }
        AppUtils.logInfo("PuzzlePlayActivity", "onInventoryItemCountChanged " + oldCount + " - " + newCount);
        inventoryChangePending = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pieceInventory != null && pieceInventory.getVisibleItemsCount() == 0 && pieceInventory.getHiddenItemsCount() > 0) {
                    if (pieceInventory.isEdgeFilterOn()) {
                        pieceInventory.setEdgeFilter(false, pieceInventory.getEdgeItemsCount() == 0);
                        if (pieceInventory.getEdgeItemsCount() == 0) {
                            // The half-edge icon marks that edge pieces still remain while the
                            // filter is off.
                            edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_white_48dp);
                        } else {
                            edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_half_edge_white_48dp);
                        }
                    }
                    if (pieceInventory.hasBoundingBoxFilter()
                            && pieceInventory.getVisibleItemsCount() == 0
                            && pieceInventory.getHiddenItemsCount() > 0) {
                        pieceInventory.setBoundingBoxInventoryFilter(null);
                    }
                }
                inventoryChangePending = false;
            }
        }, 1000L);
    }

    /**
     * Keeps the options menu item in step with the preview window before toggling it.
     */
    private void onPreviewRequest() {
        if (optionsMenuFragment != null) {
            optionsMenuFragment.uncheckPreview();
        }
        togglePreview();
    }

    /**
     * Called by the board through onHintRequest; returns whether a hint was shown. For the first
     * two app uses: the edge-filter hint comes first, then, while 5 or more pieces are left, the
     * ghost-image hint, then piece location hints with base 10 and cap 15. Later users get piece
     * location hints with base 15, or 20 from the tenth use, capped at 20. Example: use 12 with
     * one hint shown gives min(20, 20) = 20, so 25 pieces left offer a hint.
     */
    private boolean maybeShowHint(PuzzlePiece piece, int piecesLeft, int totalPieces, boolean justConnected) {
        if (hintsExhausted || templatedPuzzle) return false;
        boolean hintsEnabled = PrefsStore.getInstance(this).getBoolean("allowBoardExtraHints", false);
        // A disabled preference ends hints for this game at the first request, without reading it
        // again.
        if (!hintsEnabled) {
            hintsExhausted = true;
            return false;
        }
        int appUsage = PrefsStore.getInstance(this).getInt("appUsageCounter", 0);
        boolean edgeTutSeen = PrefsStore.getInstance(this).getBoolean("isEdgeFilterHintSeen", false)
                || PrefsStore.getInstance(this).getBoolean("gameEdgeFilterTutorialSeen", false);
        boolean ghostTutSeen = PrefsStore.getInstance(this).getBoolean("inGameBackgroundPreviewSeen", false);
        int savedPieceHints = PrefsStore.getInstance(this).getInt("availablePieceLocationHints", 0);
        // This step runs before the pieces-left check, so a new user can see it even with fewer
        // than 5 pieces left.
        if (!edgeTutSeen && appUsage <= 2) {
            return showEdgeFilterHint(500L);
        }
        if (piecesLeft < 5) return false;
        if (appUsage <= 2) {
            if (!ghostTutSeen && !ghostHintShown) {
                return showGhostImageHint(500L);
            }
            if (piecesLeft >= nextHintThreshold(10, pieceHintsShown, 15)) {
                if (savedPieceHints > 0) {
                    return showPieceLocationHint(piece, savedPieceHints);
                }
                // No stored hints are left: the event is logged once and hints stop for this game.
                logGameEvent("PieceLocationHint1", "noHint", "noHint");
                hintsExhausted = true;
            }
            return false;
        }
        if (piecesLeft >= nextHintThreshold(appUsage >= 10 ? 20 : 15, pieceHintsShown, 20)) {
            if (savedPieceHints > 0) {
                return showPieceLocationHint(piece, savedPieceHints);
            }
            logGameEvent("PieceLocationHint1", "noHint", "noHint");
            hintsExhausted = true;
            return false;
        }
        return false;
    }

    /**
     * The counter preference rises on every call while rotation is on, and the tutorial is shown
     * only for counts 1 to 3, so at most three times across all games. It is posted 10 ms later
     * with touches passed through, so play continues under it.
     */
    private void onRotationHint(int hintStep) {
        try {
            if (rotationEnabled && tutorialView != null) {
                int counter = PrefsStore.getInstance(this).getInt("extraRotatingHintCounter", 0) + 1;
                PrefsStore.getInstance(this).putValue("extraRotatingHintCounter", String.valueOf(counter));
                if (counter > 3) return;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (boardView != null && tutorialView != null) {
                            AppUtils.logDebug("PuzzlePlayActivity", "onRotationHintRequest");
                            tutorialView.setTouchPassThrough(true);
                            tutorialView.setPuzzleAreaFrame(boardView.getPuzzleTargetArea());
                            tutorialView.showRotationTutorial(new PuzzleTutorialView.TutorialListener() {
                                @Override
                                public void onCompleted() {
                                }

                                @Override
                                public void onSkipped() {
                                }
                            });
                        }
                    }
                }, 10L);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called with allowSave true from the board's complete listener and with false from
     * checkCompletedOnLoad. Returns true only when the inventory is empty. Then the zoom is reset,
     * the preview hidden, counts checked against pieceCount, the game paused and the completion
     * view shown. With pieces still in the inventory, ads may be preloaded and false is returned.
     */
    private boolean onBoardCompleted(long reqTime, boolean allowSave) {
        if (pieceInventory.getAllItemsCount() == 0) {
            AppUtils.logDebug("PuzzlePlayActivity", "onPuzzleBoardViewCompleted");
            if (zoomLayout != null) {
                zoomLayout.resetZoom();
            }
            if (previewWindow != null) {
                previewWindow.hide();
            }
            if (completionView != null && boardView != null && completionHolder != null && nextPuzzleView != null) {
                try {
                    if (pieceInventory != null) {
                        int boardCount = boardView.getItemCount();
                        int boardInnerCount = boardView.getItemInnerCount();
                        int inventoryCount = pieceInventory.getAllItemsCount();
                        int inventoryInnerCount = pieceInventory.getAllInnerItemsCount();
                        String logData = " b:" + boardInnerCount + "->" + boardCount + " i:" + inventoryInnerCount + "->" + inventoryCount + " t:" + pieceCount;
                        AppUtils.logDebug("PuzzlePlayActivity", logData);
                        // the mismatch is reported only once per drag container
                        if (boardInnerCount + inventoryInnerCount != pieceCount && !dragContainer.mismatchReported) {
                            dragContainer.mismatchReported = true;
                            logGameEvent("game_error", "completed_mismatch", "mismatch" + logData);
                            AppUtils.reportError("PuzzlePlayActivity", logData, new Exception("PuzzlePlayActivity -> onPuzzleBoardViewCompleted"));
                        }
                    }
                } catch (Exception ex) {
                    AppUtils.logException(ex);
                }
                // More than one board item at completion is logged with the device info; the game
                // still completes.
                if (boardView.getItemCount() > 1) {
                    AppUtils.logDebug("PuzzlePlayActivity", "onPuzzleBoardViewCompleted - > hasMoreThanOnePiece -> " + String.valueOf(boardView.getItemCount()));
                    logGameEvent("game_error", "completed_more_pieces", "cnt: " + String.valueOf(boardView.getItemCount()) + " " + AppUtils.getDeviceInfo() + " t:" + pieceCount);
                }
                boardView.pauseGame();
                Bitmap bitmap = null;
                // The finished image is passed only when a single assembled item is left on the
                // board with a live bitmap; otherwise null is passed.
                if (boardView.getItemCount() == 1) {
                    PuzzlePiece last = boardView.getItem(0);
                    if (last != null && last.getBitmap() != null && !last.getBitmap().isRecycled()) {
                        bitmap = last.getBitmap();
                    }
                }
                if (completionView != null) {
                    // allowSave is passed as showCompletion's isAutoSolve argument.
                    showCompletion(reqTime, allowSave, bitmap);
                }
            }
            return true;
        }
        AppUtils.logDebug("PuzzlePlayActivity", "onPuzzleBoardViewCompleted -> itemsLeftInInventory -> " + String.valueOf(pieceInventory.getAllItemsCount()));
        maybePreloadAds();
        return false;
    }

    /**
     * Saves only when not loading, not completed, and more than one item remains. The save runs
     * when the board is empty, the inventory still has pieces, or every board item is locked; an
     * empty inventory with an unlocked board item is skipped. Example: 3 locked groups and an
     * empty inventory save; 2 board items with one unlocked and an empty inventory do not.
     */
    private void saveProgress(boolean delayAndValidate) {
        if (boardView != null && pieceInventory != null && !loading && !puzzleCompleted) {
            int total = boardView.getItemCount() + pieceInventory.getAllItemsCount();
            if (total > 1) {
                AppUtils.logDebug("PuzzlePlayActivity", "onPuzzleBoardViewSaveRequest -> " + delayAndValidate);
                if (boardView.getItemCount() <= 0 || pieceInventory.getAllItemsCount() != 0 || boardView.areAllItemsLocked()) {
                    saveHistoryAsync(delayAndValidate);
                } else {
                    AppUtils.logDebug("PuzzlePlayActivity", "saving_state -> hasUnlockedItem -> " + String.valueOf(boardView.getItemCount()));
                }
                maybePreloadAds();
                return;
            }
            if (delayAndValidate) {
                AppUtils.logDebug("PuzzlePlayActivity", "onPuzzleBoardViewSaveRequest -> used to deleteActiveHistory!");
            }
        }
    }

    /**
     * Every change is forwarded to the drag container. With magic zoom on, the inventory filter is
     * updated only when x or y moved more than zoomThreshold pixels or the scale changed by more
     * than 0.15 since the last accepted state, and no more often than zoomThrottleMs unless
     * forced. Because the baseline moves only when a change is accepted, small moves add up until
     * they cross it.
     */
    private void onZoomChanged(float scale, int offsetX, int offsetY, boolean force) {
        dragContainer.setZoom(scale, offsetX, offsetY);
        if (magicZoomOn
                && (zoomScale != scale || zoomX != offsetX || zoomY != offsetY)) {
            float zDiff = Math.abs(zoomScale - scale);
            float xDiff = Math.abs(zoomX - offsetX);
            float yDiff = Math.abs(zoomY - offsetY);
            if (zoomThreshold == 0) {
                // API 24 and 25 get 10 dp and 1500 ms, other versions 5 dp and 500 ms; both are
                // computed once and kept in the fields.
                zoomThreshold = AppUtils.dpToPx(this, (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) || (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) ? 10 : 5);
            }
            if (zoomThrottleMs == 0) {
                zoomThrottleMs = (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) || (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) ? 1500 : 500;
            }
            // Example: if 5 dp is 10 px and the baseline is scale 1.0 at (0, 0), a change to scale
            // 1.1 at (3, 2) is below every threshold and is skipped, while scale 1.2 passes.
            if (xDiff > zoomThreshold || yDiff > zoomThreshold || zDiff > 0.15) {
                AppUtils.logInfo("PuzzlePlayActivity", "onZoomableLayoutScaleChanged -> " + scale + " " + offsetX + " " + offsetY + " " + force);
                long curTime = new Date().getTime();
                // throttle inventory filtering unless forced
                if (curTime - lastZoomTime > zoomThrottleMs || force) {
                    lastZoomTime = curTime;
                    zoomScale = scale;
                    zoomX = offsetX;
                    zoomY = offsetY;
                    if (pieceInventory != null && scale != 0.0f) {
                        if (pieceInventory.isEdgeFilterOn()) {
                            edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_edge_white_48dp);
                        } else {
                            edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_white_48dp);
                        }
                        Rect zoomPointRect = new Rect();
                        // Same visible-rect math as computeZoomRect, but with integer truncation
                        // instead of rounding.
                        zoomPointRect.set(offsetX, offsetY, (int) (offsetX + (zoomLayout.getWidth() / scale)), (int) (offsetY + (zoomLayout.getHeight() / scale)));
                        pieceInventory.setBoundingBoxInventoryFilter(zoomPointRect);
                        if (!templatedPuzzle) {
                            PrefsStore.getInstance(this).putValue("isGameZoomOnlyTutorialSeen", "true");
                        }
                        scheduleInventoryCheck(500L);
                    }
                    lastZoomTime = curTime;
                } else {
                    AppUtils.logInfo("PuzzlePlayActivity", "Skipped BoundingBoxFilter!!");
                }
            }
            // The preview box follows every change while magic zoom is on, whether or not the
            // filter was updated.
            if (previewWindow != null) {
                previewWindow.setZoomBoundingBox(computeZoomRect(offsetX, offsetY, scale));
            }
        }
    }

    /**
     * Called when a pan is blocked. It resets the lock icon to the locked drawable at most once
     * per second, so repeated blocked gestures do not reload the drawable on every event.
     */
    private void refreshLockIcon() {
        if (panLockButton != null) {
            long curTime = new Date().getTime();
            long elapsed = curTime - lastLockIconTime;
            if (elapsed > 1000) {
                lastLockIconTime = new Date().getTime();
                panLockButton.setImageDrawableResource(R.drawable.ic_lock_screen_white_48dp);
            }
        }
    }

    private void trackButtonEvent(long delay, String eventName) {
        EventTracker.getInstance(this).track(eventName, delay);
    }

    /**
     * Runs on the build thread before the saved state is loaded, so the loads read the repaired
     * data. The saved raw JSON of both views is compared with the freshly built pieces; when
     * repair is needed, or always in debug mode, it is repaired against the outer rect size and
     * the rotation flag, and the fixed JSON is written back to both views.
     */
    private void validateSavedState(final ArrayList puzzlePieces, final Rect boardBounds, boolean wasRotationEnabled) {
        try {
            JSONArray inventoryPieces = pieceInventory.getRawPuzzlePiecesFromSavedState();
            JSONArray boardPieces = boardView.getRawPuzzlePiecesFromSavedState();
            SanityChecker checker = new SanityChecker(puzzlePieces, inventoryPieces, boardPieces);
            if (checker.hasSavedData()) {
                if (!checker.needsRepair() && !AppUtils.isDebugMode()) {
                    return;
                }
                boolean repaired = checker.repair(boardBounds.width(), boardBounds.height(), wasRotationEnabled);
                if (repaired) {
                    AppUtils.logDebug("PuzzlePlayActivity", "GOOD SanityCheck");
                    JSONArray goodInventoryPieces = checker.getInventoryResult().toJson();
                    JSONArray goodBoardPieces = checker.getBoardResult().toJson();
                    if (goodInventoryPieces != null && goodBoardPieces != null) {
                        pieceInventory.setFixedPuzzlePiecesAndSaveState(goodInventoryPieces);
                        boardView.setFixedPuzzlePiecesAndSaveState(goodBoardPieces);
                        logGameEvent("game_error", "SanityCheck", "GOOD");
                        return;
                    }
                    AppUtils.logDebug("PuzzlePlayActivity", "BAD SanityCheck JSON");
                    logGameEvent("game_error", "SanityCheck", "BAD JSON");
                    return;
                }
                AppUtils.logDebug("PuzzlePlayActivity", "BAD SanityCheck");
                logGameEvent("game_error", "SanityCheck", "BAD");
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Only for a restored game whose board already reports completion. It shows completion 1000 ms
     * later with allowSave false, and returns true so buildUi skips the background fade, tutorial,
     * start event and ads.
     */
    private boolean checkCompletedOnLoad() {
        if (boardView != null && pieceInventory != null && fromHistory && boardView.isCompleted()) {
            boolean result = onBoardCompleted(1000L, false);
            if (!result) {
                return result;
            }
            logGameEvent("game_error", "puzzle_loaded", "loaded_already_completed");
            return result;
        }
        return false;
    }

    /**
     * Asks for ads once, as soon as 15 or fewer items remain on board and inventory together.
     * Example: 10 board items plus 5 in the inventory triggers it.
     */
    private void maybePreloadAds() {
        try {
            if (!adsPreloaded && boardView != null && pieceInventory != null) {
                int totalPieces = boardView.getItemCount() + pieceInventory.getAllItemsCount();
                if (totalPieces <= 15) {
                    adsPreloaded = true;
                    preloadAds();
                }
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Both ad kinds are prepared with a null listener.
     */
    private void preloadAds() {
        if (adManager != null) {
            adManager.prepareInterstitial(this, null);
            adManager.prepareRewarded(this, null);
        }
    }

    /**
     * Runs on the save thread. Both views save their state first, then the repository entry is
     * written only when either view reports saved state. With no saved state or no config, the
     * history is deleted, but only when validateAfterSave is set.
     */
    private void saveHistory(boolean validateAfterSave) {
        if (!savingHistory) {
            savingHistory = true;
            long start = new Date().getTime();
            AppUtils.logDebug("PuzzlePlayActivity", "saveActiveHistory -> start");
            if (boardView != null && pieceInventory != null) {
                pieceInventory.saveState();
                boardView.saveState();
                if (boardView.hasSavedState() || pieceInventory.hasSavedState()) {
                    try {
                        int totalPieces = boardView.getItemCount() + pieceInventory.getAllItemsCount();
                        int calculatedProgress = 0;
                        // progress in percent, kept within 1..99 while the puzzle is unfinished
                        if (pieceCount > 0 && totalPieces <= pieceCount) {
                            // Example: 100 pieces with 40 items left gives (60 - 1) * 100 / 100 =
                            // 59. With all 100 left the value is 0 and is raised to 1. When more
                            // items than pieces are counted, progress stays 0.
                            calculatedProgress = (int) (Math.max((pieceCount - totalPieces) - 1, 0) * 100.0f / pieceCount);
                            if (calculatedProgress > 99) {
                                calculatedProgress = 99;
                            }
                            if (calculatedProgress < 1) {
                                calculatedProgress = 1;
                            }
                        }
                        PuzzleConfig config = PuzzleConfig.create(puzzleItem, true, rotationEnabled, metaDataPath, calculatedProgress);
                        if (config != null) {
                            PuzzleRepository.getInstance(this).saveActiveHistory(config, validateAfterSave);
                        } else {
                            AppUtils.logDebug("PuzzlePlayActivity", "saveActiveHistory -> deleteActiveHistory -> NoPuzzleListSectionItem");
                            if (validateAfterSave) {
                                deleteActiveHistory(true);
                            }
                        }
                    } catch (Exception ex) {
                        AppUtils.logException(ex);
                    }
                } else {
                    AppUtils.logDebug("PuzzlePlayActivity", "saveActiveHistory -> deleteActiveHistory -> NoSavedState");
                    if (validateAfterSave) {
                        deleteActiveHistory(true);
                    }
                }
            }
            AppUtils.logDebug("PuzzlePlayActivity", "saveActiveHistory -> " + String.valueOf(new Date().getTime() - start));
            savingHistory = false;
        }
    }

    /**
     * Starts a thread only when no save is running. Callers are on the main thread, which alone
     * checks and sets saveThread, so two quick requests can't start two saves.
     */
    private void saveHistoryAsync(final boolean validateAfterSave) {
        if (saveThread == null || !saveThread.isAlive()) {
            long start = new Date().getTime();
            saveThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        saveHistory(validateAfterSave);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            saveThread.start();
            // Measures only the time to start the thread, not the save itself.
            AppUtils.logDebug("PuzzlePlayActivity", "saveActiveHistoryAsync -> " + String.valueOf(new Date().getTime() - start));
        }
    }

    /**
     * Sends a finish event for a puzzle that is not templated, with the game duration in seconds.
     * When the repository reports ads active, a second event names tablet or phone. Otherwise,
     * with every singleton ready, no_ad_game_finish records why no ads ran: adFree, newUser below
     * 3 uses, highANR, lowMem, the network type and GDPR and consent flags when banner or native
     * ads are enabled, or noSideAds. An empty network type is logged as noNetwork.
     */
    private void logGameFinish() {
        try {
            Bundle params = new Bundle();
            params.putBoolean("history", fromHistory);
            params.putBoolean("rotating", rotationEnabled);
            params.putString("puzzle_id", puzzleUuid);
            params.putString("puzzle_cut", metaDataPath);
            params.putInt("piece_count", pieceCount);
            params.putInt("award_coins", coinAward);
            params.putInt("award_stars", starAward);
            params.putBoolean("isMystery", mysteryPuzzle);
            params.putLong("game_duration", boardView.getGamePlayDuration() / 1000L);
            params.putBoolean("leftHandedUI", leftHandedUi);
            params.putBoolean("reward_booster", PrefsStore.getInstance(this).getBoolean("hasActiveRewardBooster", false));
            if (!templatedPuzzle) {
                AppUtils.logEvent(this.getApplicationContext(), "game_play_finish", params);
                if (PuzzleRepository.isInitialized()) {
                    boolean adsActive = PuzzleRepository.getInstance(this).isAdsActive();
                    if (adsActive) {
                        if (AppUtils.isTablet(this)) {
                            AppUtils.logEvent(this.getApplicationContext(), "ad_game_finish_tablet", params);
                        } else {
                            AppUtils.logEvent(this.getApplicationContext(), "ad_game_finish_mobile", params);
                        }
                    } else if (PrefsStore.hasInstance() && AdConfig.isLoaded() && PuzzleRepository.isInitialized() && AdManager.isInitialized()) {
                        int appUsage = PrefsStore.getInstance(this).getInt("appUsageCounter", 0);
                        String networkType = AppUtils.getNetworkType(this);
                        boolean isTablet = AppUtils.isTablet(this);
                        boolean lowMem = AppUtils.isLowMemoryDevice();
                        boolean slowDevice = AppUtils.isHighAnrDevice(this);
                        boolean bannerOn = AdManager.getInstance(this).isBannerEnabled();
                        boolean nativeOn = AdManager.getInstance(this).isNativeEnabled();
                        boolean isInterstitialOn = AdManager.getInstance(this).isInterstitialEnabled();
                        boolean isRewardedOn = AdManager.getInstance(this).isRewardedEnabled();
                        boolean adFree = PuzzleRepository.getInstance(this).isAdFree();
                        int consentState = AdConfig.getInstance(this).getConsentState(this);
                        boolean isGdprUser = AppUtils.isGdprUser(this);
                        boolean hasConsent = AdConfig.getInstance(this).hasConsent(this);
                        if (networkType.length() == 0) {
                            networkType = "noNetwork";
                        }
                        // reason why no ads were shown for this game
                        String action = "adFree";
                        if (!adFree) {
                            if (appUsage >= 3) {
                                if (slowDevice) {
                                    action = "highANR";
                                } else if (lowMem) {
                                    action = "lowMem";
                                } else if (bannerOn || nativeOn) {
                                    // Example: a network type string with a GDPR user without
                                    // consent becomes that type followed by ",1,0".
                                    action = networkType + "," + (isGdprUser ? "1" : "0") + "," + (hasConsent ? "1" : "0");
                                } else {
                                    action = "noSideAds";
                                }
                            } else {
                                action = "newUser";
                            }
                        }
                        Bundle adParams = new Bundle();
                        adParams.putInt("appUsage", appUsage);
                        adParams.putString("network", networkType);
                        adParams.putInt("consentState", consentState);
                        adParams.putBoolean("isTablet", isTablet);
                        adParams.putBoolean("lowMem", lowMem);
                        adParams.putBoolean("highANR", slowDevice);
                        adParams.putBoolean("banner", bannerOn);
                        adParams.putBoolean("native", nativeOn);
                        adParams.putBoolean("interstitial", isInterstitialOn);
                        adParams.putBoolean("rewarded", isRewardedOn);
                        adParams.putBoolean("adFree", adFree);
                        adParams.putBoolean("gdpr", isGdprUser);
                        adParams.putBoolean("consent", hasConsent);
                        adParams.putString("action", action);
                        adParams.putString("actionValue", String.valueOf(consentState));
                        AppUtils.logEvent(this.getApplicationContext(), "no_ad_game_finish", adParams);
                    }
                }
            } else {
                AppUtils.logEvent(this.getApplicationContext(), "templated_game_finish", params);
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Analytics events are not sent in debug mode; each event carries only action and actionValue.
     */
    private void logGameEvent(String eventName, String action, String actionValue) {
        if (!AppUtils.isDebugMode()) {
            Bundle params = new Bundle();
            params.putString("action", action);
            params.putString("actionValue", actionValue);
            AppUtils.logEvent(this.getApplicationContext(), eventName, params);
        }
    }

    /**
     * Sends the same parameters as the finish event minus the duration; templated puzzles log
     * under a separate event name.
     */
    private void logGameStart() {
        try {
            Bundle params = new Bundle();
            params.putBoolean("history", fromHistory);
            params.putBoolean("rotating", rotationEnabled);
            params.putString("puzzle_id", puzzleUuid);
            params.putString("puzzle_cut", metaDataPath);
            params.putInt("piece_count", pieceCount);
            params.putInt("award_coins", coinAward);
            params.putInt("award_stars", starAward);
            params.putBoolean("isMystery", mysteryPuzzle);
            params.putBoolean("leftHandedUI", leftHandedUi);
            params.putBoolean("reward_booster", PrefsStore.getInstance(this).getBoolean("hasActiveRewardBooster", false));
            if (!templatedPuzzle) {
                AppUtils.logEvent(this.getApplicationContext(), "game_play_start", params);
            } else {
                AppUtils.logEvent(this.getApplicationContext(), "templated_game_start", params);
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Locking asks for confirmation unless the player turned it off or the tutorial is visible;
     * unlocking never asks. The dialog is built once and reused. Only a Positive answer locks and
     * stores the inverse of neverAgain; any answer dismisses it. Both paths mark the board-lock
     * tutorial step as seen for puzzles that are not templated.
     */
    private void togglePanLock() {
        boolean panLocked = isPanLocked();
        if (!panLocked) {
            // no confirmation while the tutorial is on screen
            boolean askConfirmation = (tutorialView == null || tutorialView.getVisibility() != View.VISIBLE)
                    ? PrefsStore.getInstance(this).getBoolean("showPanLockConfirmation", true) : false;
            if (askConfirmation) {
                if (panLockDialog == null) {
                    panLockDialog = new PanLockDialog(this, super.getDialogTheme(), new PanLockDialog.PanLockListener() {
                        @Override
                        public void onCancelled() {
                        }

                        @Override
                        public void onButtonClicked(String returnCode, boolean neverAgain) {
                            if (panLockDialog != null) {
                                if (returnCode.equalsIgnoreCase("Positive")) {
                                    setPanLock(true);
                                    panLockButton.setImageDrawableResource(R.drawable.ic_lock_screen_white_48dp);
                                    showMessageRes(R.string.board_panning_lock_enabled, 2500L);
                                    PrefsStore.getInstance(PuzzlePlayActivity.this).putValue("showPanLockConfirmation", String.valueOf(!neverAgain));
                                }
                                panLockDialog.dismiss();
                            }
                        }
                    });
                }
                panLockDialog.show();
            } else {
                trackButtonEvent(50L, "button_click");
                setPanLock(true);
                panLockButton.setImageDrawableResource(R.drawable.ic_lock_screen_white_48dp);
                showMessageRes(R.string.board_panning_lock_enabled, 2500L);
            }
        } else {
            setPanLock(false);
            trackButtonEvent(50L, "button_click");
            panLockButton.setImageDrawableResource(R.drawable.ic_unlock_screen_white_48dp);
            showMessageRes(R.string.board_panning_lock_disabled, 2500L);
        }
        if (!templatedPuzzle) {
            PrefsStore.getInstance(this).putValue("gameBoardLockTutorialSeen", "true");
        }
    }

    /**
     * Does nothing when zoomLayout is null.
     */
    private void setPanLock(boolean enable) {
        if (zoomLayout != null) {
            zoomLayout.setPanLockState(enable);
        }
    }

    /**
     * Builds pieces on a new thread. Success is reported by doBuildPieces itself; any exception
     * thrown there, including the one for empty paths, is passed to the callback on the main
     * thread as the result object, and buildUi then finishes the activity.
     */
    private void buildPieces(final Rect outerRect, final Rect innerRect, final ResultCallback responseCallback) {
        AppUtils.logDebug("PuzzlePlayActivity", "buildPuzzlePieces");
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    doBuildPieces(outerRect, innerRect, responseCallback);
                } catch (Exception ex) {
                    if (responseCallback != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                responseCallback.onResult(ex);
                            }
                        });
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Shown while loading and hidden again by hideLoading. It needs a description longer than 10
     * characters and no mystery puzzle; the artist line is set only for names longer than 5
     * characters.
     */
    private void showImageInfo() {
        try {
            imageInfoPanel.setVisibility(View.GONE);
            String description = imageDescription;
            String artistName = this.artistName;
            if (description != null && description.length() > 10 && !mysteryPuzzle) {
                descriptionLabel.setText(description);
                if (artistName != null && artistName.length() > 5) {
                    artistLabel.setText("By: " + artistName);
                }
                imageInfoPanel.setVisibility(View.VISIBLE);
                if (artistFlag == 1) {
                    genAiLabel.setVisibility(View.VISIBLE);
                } else {
                    genAiLabel.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Runs on the main thread 300 ms after onCreate. Null extras finish the activity. Views are
     * looked up, both menu fragments are added to the same holder, the extras and metadata are
     * read, and a missing image file sends the player home after 750 ms. Then the rects are
     * computed, every listener is wired and the pieces are built. Any exception finishes the
     * activity.
     */
    private void buildUi(Bundle extras) {
        AppUtils.logDebug("PuzzlePlayActivity", "buildUI");
        if (extras != null) {
            try {
                adManager = AdManager.getInstance(this);
                mainContainer = (FrameLayout) findViewById(R.id.pnlMainContainer);
                edgeFilterButton = (CompositeButton) findViewById(R.id.btnEdgeFilter);
                zoomLayout = (ZoomableLayout) findViewById(R.id.zoomableLayout);
                boardView = (PuzzleBoardView) findViewById(R.id.puzzleBoardView);
                optionsMenuButton = (CompositeButton) findViewById(R.id.btnOptionsMenu);
                homeMenuButton = (CompositeButton) findViewById(R.id.btnHomeMenu);
                panLockButton = (CompositeButton) findViewById(R.id.btnPanLock);
                pieceInventory = (PuzzlePieceInventory) findViewById(R.id.pieceInventory);
                previewWindow = (PuzzlePreviewWindow) findViewById(R.id.pnlPreviewHolder);
                inventoryHolder = (RelativeLayout) findViewById(R.id.pnlInventoryWholeHolder);
                completionHolder = (RelativeLayout) findViewById(R.id.pnlCompletionViewHolder);
                nextPuzzleView = (NextPuzzleToPlayView) findViewById(R.id.nextPuzzleToPlayView);
                bannerAdHolder = (RelativeLayout) findViewById(R.id.adViewBannerHolder);
                nativeAdHolder = (RelativeLayout) findViewById(R.id.adViewNativeHolder);
                toastHolder = (FrameLayout) findViewById(R.id.pnlCustomToastHolder);
                toastLabel = (LabelView) findViewById(R.id.lblToastMessage);
                tutorialView = (PuzzleTutorialView) findViewById(R.id.puzzleTutorialView);
                speechBubble = (SpeechBubbleView) findViewById(R.id.speechBubbleBoardView);
                imageInfoPanel = (RelativeLayout) findViewById(R.id.pnlImageInformation);
                descriptionLabel = (LabelView) findViewById(R.id.txtImageDesc);
                artistLabel = (LabelView) findViewById(R.id.txtImageArtist);
                altInfoPanel = (RelativeLayout) findViewById(R.id.pnlImageInformationAlt);
                altDescriptionLabel = (LabelView) findViewById(R.id.txtImageDescAlt);
                altArtistLabel = (LabelView) findViewById(R.id.txtImageArtistAlt);
                genAiLabel = (LabelView) findViewById(R.id.txtImageGenAI);
                altGenAiLabel = (LabelView) findViewById(R.id.txtImageGenAIAlt);
                completionView = (PuzzleCompletionFullScreenView) findViewById(R.id.completionViewAlt);
                mainMenuFragment = MainMenuFragment.newInstance(super.getDialogTheme());
                optionsMenuFragment = OptionsMenuFragment.newInstance(super.getDialogTheme());
                getSupportFragmentManager().beginTransaction().add(R.id.optionsMenuFragmentHolder, mainMenuFragment).commit();
                getSupportFragmentManager().beginTransaction().add(R.id.optionsMenuFragmentHolder, optionsMenuFragment).commit();
                puzzleItem = extras.getString("puzzleItem", "");
                fromHistory = extras.getBoolean("fromHistory", false);
                templatedPuzzle = extras.getBoolean("templatedPuzzle", false);
                rotationEnabled = extras.getBoolean("rotationEnabled", false);
                puzzleUuid = extras.getString("puzzleUUID", "");
                metaDataPath = extras.getString("metaDataPath", "");
                imagePath = extras.getString("puzzleImagePath", "");
                coinAward = extras.getInt("puzzleCoinAward", 0);
                starAward = extras.getInt("puzzleStarAward", 0);
                parsePuzzleMetadata(puzzleItem);
                // The image file is checked before any view init; on failure the event is logged
                // and goHome is used, or finish when the fragment is missing.
                if (!AppUtils.fileExists(this, imagePath)) {
                    AppUtils.logDebug("PuzzlePlayActivity", "puzzle image does NOT exist!");
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            logGameEvent("game_error", "NoPuzzleImage", "NoPuzzleImage");
                            if (mainMenuFragment != null) {
                                AppUtils.logInfo("PuzzlePlayActivity", "home_request");
                                mainMenuFragment.goHome();
                            } else {
                                finish();
                            }
                        }
                    }, 750L);
                    return;
                }
                // Content size, adjusted by getScreenMetrics, gives the outer rect the pieces are
                // built and repaired against and the inner rect the board and preview use.
                int[] metrics = getContentSize();
                metrics = AppUtils.getScreenMetrics(this, metrics);
                Rect rectAreaInnerBorder = getInnerRect(metrics);
                Rect rectAreaOuterBorder = getOuterRect(metrics);
                showImageInfo();
                previewWindow.init(rectAreaInnerBorder, new PuzzlePreviewWindow.PreviewListener() {
                    @Override
                    public void onPreviewClicked() {
                        onPreviewRequest();
                    }
                });
                // dragContainer was assigned in showLoading, which onCreate calls before this.
                dragContainer.setLeftHandedUI(leftHandedUi);
                boardView.init(dragContainer, metaDataPath, imagePath, puzzleUuid, rectAreaOuterBorder, rectAreaInnerBorder, rotationEnabled, new PuzzleBoardView.BoardHintListener() {
                    @Override
                    public void onRotationHintRequest(int step) {
                        onRotationHint(step);
                    }

                    @Override
                    public boolean onHintRequest(PuzzlePiece piece, int piecesLeft, int totalPieces, boolean justConnected) {
                        return maybeShowHint(piece, piecesLeft, totalPieces, justConnected);
                    }
                });
                // For templated puzzles each count change is logged with before plus after as its
                // value.
                pieceInventory.init(dragContainer, metaDataPath, imagePath, puzzleUuid, rotationEnabled, new PieceListener.PieceMoveListener() {
                    @Override
                    public void onItemCountChanged(int before, int after) {
                        onInventoryCountChanged(before, after);
                        if (templatedPuzzle) {
                            logGameEvent("templated_game_progress", "drag", String.valueOf(before + after));
                        }
                    }
                });
                magicZoomOn = PrefsStore.getInstance(this).getBoolean("isInGameMagicZoomOn", true);
                // Exceptions from the zoom handlers are caught and logged, so a failure there does
                // not break the gesture.
                zoomLayout.setOnScaleChangedListener(new ZoomableLayout.OnScaleChangedListener() {
                    @Override
                    public void onScaleChanged(float scale, int offsetX, int offsetY, boolean debounce) {
                        try {
                            onZoomChanged(scale, offsetX, offsetY, debounce);
                        } catch (Exception ex) {
                            AppUtils.logException(ex);
                        }
                    }

                    @Override
                    public void onPanBlocked() {
                        try {
                            refreshLockIcon();
                        } catch (Exception ex) {
                            AppUtils.logException(ex);
                        }
                    }

                    @Override
                    public void onAreaChanged(Rect panelRect) {
                    }
                });
                boardView.setOnPuzzleBoardCompleteListener(new PuzzleBoardView.OnPuzzleBoardCompleteListener() {
                    @Override
                    public boolean onPuzzleBoardComplete(PuzzlePiece lastPiece) {
                        // The board gets the result of onBoardCompleted, true when the puzzle is
                        // finished.
                        return onBoardCompleted(500L, true);
                    }
                });
                boardView.setOnPuzzleBoardSaveRequestListener(new PuzzleBoardView.OnPuzzleBoardSaveRequestListener() {
                    @Override
                    public void onSaveRequest() {
                        // Each save request from the board also tries the edge-filter hint, which
                        // shows once ever.
                        saveProgress(false);
                        showEdgeFilterHint(500L);
                    }
                });
                // A piece dropped where no owner takes it goes back to the inventory, unless the
                // board already holds it, so it is never listed in both places.
                pieceInventory.setOnItemDragEndWithNoOwnerListener(new PuzzlePieceInventory.OnItemDragEndWithNoOwnerListener() {
                    @Override
                    public void onItemDragEnd(int itemId, PuzzlePiece item, boolean removeFromInventory, boolean addedToBoard) {
                        if (boardView != null) {
                            if (boardView.containsItem(item)) {
                                AppUtils.logDebug("PuzzlePlayActivity", "This item is already available on the board ..");
                            } else if (pieceInventory != null) {
                                pieceInventory.addItem(itemId, item, removeFromInventory, addedToBoard);
                                AppUtils.logDebug("PuzzlePlayActivity", "setOnItemDragEndWithNoOwnerListener addItem 1");
                            }
                        } else if (pieceInventory != null) {
                            pieceInventory.addItem(itemId, item, removeFromInventory, addedToBoard);
                            AppUtils.logDebug("PuzzlePlayActivity", "setOnItemDragEndWithNoOwnerListener addItem 2");
                        }
                    }
                });
                // The touch side is the opposite of the layout's hand: a left-handed layout uses
                // RIGHT.
                final TouchHandler.TouchSide touchSide = leftHandedUi ? TouchHandler.TouchSide.RIGHT : TouchHandler.TouchSide.LEFT;
                TouchHandler.TouchCallback callback = new TouchHandler.TouchCallback() {
                    @Override
                    public RectF getBoardBounds() {
                        // Board bounds are in screen coordinates, taken from getLocationOnScreen
                        // plus the view's size; an empty RectF is returned when the board is gone.
                        if (boardView != null) {
                            int[] pos = new int[2];
                            boardView.getLocationOnScreen(pos);
                            int x = pos[0];
                            int y = pos[1];
                            int x1 = x + boardView.getWidth();
                            int y1 = y + boardView.getHeight();
                            return new RectF(x, y, x1, y1);
                        }
                        return new RectF();
                    }

                    @Override
                    public void onPieceSelected(PieceView pieceView, int handleSize) {
                        if (pieceView != null && pieceInventory != null) {
                            pieceView.startDrag(pieceView.piece, leftHandedUi, handleSize);
                        }
                    }

                    @Override
                    public PieceView findPieceAt(MotionEvent event) {
                        if (pieceInventory != null) {
                            return pieceInventory.findItemAt(event.getX(), event.getY());
                        }
                        return null;
                    }
                };
                pieceInventory.setOnTouchListener(new TouchHandler(this, touchSide, callback));
                backgroundThemeDialog = new BackgroundThemeDialog(this, leftHandedUi, new BackgroundThemeDialog.BackgroundThemeListener() {
                    @Override
                    public void onThemeSelected(ThemeOption theme) {
                        if (theme != null) {
                            applyBackground(theme);
                        }
                    }
                });
                // The saved theme is applied directly, without applyBackground, so no analytics
                // event is sent at startup.
                ThemeOption theme = backgroundThemeDialog.getSelectedTheme();
                if (boardView != null && pieceInventory != null) {
                    boardView.setBackgroundTheme(theme.getName(), theme.getBoardImage());
                    pieceInventory.setInventoryBackgroundImage(theme.getInventoryImage());
                }
                musicDialog = new MusicDialog(this, new MusicDialog.MusicListener() {
                    @Override
                    public void onMusicToggled() {
                        toggleBackgroundMusic();
                    }

                    @Override
                    public void onMusicSelected(String fileName) {
                        if (fileName != null) {
                            applyMusic(fileName);
                        }
                    }
                });
                optionsMenuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showOptionsMenu();
                    }
                });
                homeMenuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            showHomeMenu();
                        } catch (Exception ex) {
                            AppUtils.logException(ex);
                        }
                    }
                });
                panLockButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            togglePanLock();
                        } catch (Exception ex) {
                            AppUtils.logException(ex);
                        }
                    }
                });
                edgeFilterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleEdgeFilter();
                    }
                });
                // On API 35 and later the main container takes the system bar insets as margins
                // and consumes them, so views below it get no insets.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    ViewCompat.setOnApplyWindowInsetsListener(mainContainer, new OnApplyWindowInsetsListener() {
                        @Override
                        public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
                            Insets innerPadding = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                            mlp.leftMargin = innerPadding.left;
                            mlp.bottomMargin = innerPadding.bottom;
                            mlp.topMargin = innerPadding.top;
                            mlp.rightMargin = innerPadding.right;
                            view.setLayoutParams(mlp);
                            return WindowInsetsCompat.CONSUMED;
                        }
                    });
                }
                buildPieces(rectAreaOuterBorder, rectAreaInnerBorder, new ResultCallback() {
                    @Override
                    public void onResult(Object result) {
                        // On success the loading view is hidden first, then a restored game that
                        // is already complete goes straight to the completion view; otherwise the
                        // background fades in after 1200 ms, the tutorial runs after 2000 ms, and
                        // the start event and ads follow.
                        if (!(result instanceof Exception)) {
                            boolean pieceBuildResult = ((Boolean) result).booleanValue();
                            if (pieceBuildResult) {
                                AppUtils.logInfo("PuzzlePlayActivity", "buildPuzzlePieces callback");
                                hideLoading();
                                boolean completedOnLoad = checkCompletedOnLoad();
                                if (!completedOnLoad) {
                                    fadeInBackground(1200L);
                                    PuzzlePlayActivity.this.postTutorial(2000L, false);
                                    PuzzlePlayActivity.this.logGameStart();
                                    PuzzlePlayActivity.this.loadAds();
                                    PuzzlePlayActivity.this.preloadAds();
                                }
                            }
                        } else {
                            AppUtils.logException((Exception) result);
                            PuzzlePlayActivity.this.finish();
                        }
                    }
                });
            } catch (Exception ex) {
                AppUtils.logException(ex);
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Shown after completion over the finished image, fading in over fadeDuration; a tap hides it.
     * There is no mystery check here, so after completion the description shows for mystery
     * puzzles too.
     */
    private void showAltImageInfo(final long fadeDuration) {
        try {
            altInfoPanel.setVisibility(View.GONE);
            String description = imageDescription;
            String artistName = this.artistName;
            if (description != null && description.length() > 10) {
                altDescriptionLabel.setText(description);
                if (artistName != null && artistName.length() > 5) {
                    altArtistLabel.setText("By: " + artistName);
                }
                Animation fadeIn = new AlphaAnimation(0.0F, 1.0F);
                fadeIn.setDuration(fadeDuration);
                altInfoPanel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        trackButtonEvent(0L, "button_click");
                        altInfoPanel.setVisibility(View.GONE);
                    }
                });
                altInfoPanel.startAnimation(fadeIn);
                altInfoPanel.setVisibility(View.VISIBLE);
                if (artistFlag == 1) {
                    altGenAiLabel.setVisibility(View.VISIBLE);
                } else {
                    altGenAiLabel.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Removes the board and inventory saved state for this puzzle id, cut and rotation setting,
     * then the repository history entry.
     */
    public static void deletePuzzleData(Context context, String metaDataPath, boolean rotationEnabled, String puzzleUuid) {
        PuzzleBoardView.deleteSavedState(context, metaDataPath, rotationEnabled, puzzleUuid);
        PuzzlePieceInventory.deleteSavedState(context, metaDataPath, rotationEnabled, puzzleUuid);
        PuzzleRepository.getInstance(context).deleteActiveHistory(puzzleUuid, metaDataPath, rotationEnabled, false, true);
    }

    /**
     * Nothing loads for ad-free players. A banner is preferred over a native ad, and only the
     * holder in use is made visible. The ad unit id comes from preferences with a built-in
     * default, and the useOwnBannerWaterfall preference picks loadOwnBanner instead.
     */
    private void loadAds() {
        try {
            if (!PuzzleRepository.getInstance(this).isAdFree()) {
                if (adManager != null && adManager.shouldShowBanner()) {
                    bannerAdHolder.setVisibility(View.VISIBLE);
                    nativeAdHolder.setVisibility(View.GONE);
                    String curAdUnitId = PrefsStore.getInstance(this).getString("adMobBannerAdUnitId", "YOUR_ADMOB_BANNER_AD_UNIT_ID");
                    if (!PrefsStore.getInstance(this).getBoolean("useOwnBannerWaterfall", false)) {
                        adManager.loadBanner(this, bannerAdHolder, leftHandedUi, curAdUnitId);
                    } else {
                        adManager.loadOwnBanner(this, bannerAdHolder);
                    }
                } else if (adManager != null && adManager.shouldShowNative()) {
                    bannerAdHolder.setVisibility(View.GONE);
                    nativeAdHolder.setVisibility(View.VISIBLE);
                    String curAdUnitId = PrefsStore.getInstance(this).getString("adMobNativeAdUnitId", "YOUR_ADMOB_NATIVE_AD_UNIT_ID");
                    adManager.loadNative(this, nativeAdHolder, leftHandedUi, curAdUnitId);
                }
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Clears both views' saved state before the repository entry; hasHistoryEvent is passed as the
     * last argument of the repository call.
     */
    private void deleteActiveHistory(boolean hasHistoryEvent) {
        if (boardView != null && pieceInventory != null) {
            AppUtils.logDebug("PuzzlePlayActivity", "deleteActiveHistory -> " + hasHistoryEvent);
            pieceInventory.clearSavedState();
            boardView.clearSavedState();
            PuzzleRepository.getInstance(this).deleteActiveHistory(puzzleUuid, metaDataPath, rotationEnabled, false, hasHistoryEvent);
        }
    }

    /**
     * Shown once ever, pointing at panLockButton from 1000 ms to 5500 ms with an up-facing bubble
     * drawable.
     */
    private void showBoardLockHint() {
        try {
            boolean alreadySeen = PrefsStore.getInstance(this).getBoolean("isBoardLockHintSeen", false);
            if (!alreadySeen) {
                PrefsStore.getInstance(this).putValue("isBoardLockHintSeen", "true");
                if (leftHandedUi) {
                    speechBubble.showBubble(R.string.lock_board_hint, 114, 78, panLockButton, 8, 1, 1000L, 5500L, true, true, R.drawable.speech_bubble_up_left);
                } else {
                    speechBubble.showBubble(R.string.lock_board_hint, 114, 78, panLockButton, 8, 1, 1000L, 5500L, true, true, R.drawable.speech_bubble_up_right);
                }
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Scatters the inventory onto the board first, then runs the board's autoPlay on a new thread,
     * handing it the main-thread handler.
     */
    private void autoPlay() {
        if (boardView != null && pieceInventory != null) {
            boardView.scatter(pieceInventory.getItems(), zoomLayout.getArea(), leftHandedUi);
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        boardView.autoPlay(handler, false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            t.start();
        }
    }

    /**
     * Shown once ever, for puzzles that are not templated, and only while neither the hint nor the
     * edge-filter tutorial step has been seen. Returns true when shown, which maybeShowHint passes
     * on.
     */
    private boolean showEdgeFilterHint(long reqTime) {
        boolean result = false;
        try {
            boolean alreadySeen = PrefsStore.getInstance(this).getBoolean("isEdgeFilterHintSeen", false);
            boolean tutorialSeen = PrefsStore.getInstance(this).getBoolean("gameEdgeFilterTutorialSeen", false);
            if (!templatedPuzzle && !alreadySeen && !tutorialSeen && speechBubble != null && edgeFilterButton != null && boardView != null) {
                PrefsStore.getInstance(this).putValue("isEdgeFilterHintSeen", "true");
                if (leftHandedUi) {
                    speechBubble.showBubble(R.string.edge_filter_hint, 114, 78, edgeFilterButton, 8, 1, reqTime, reqTime + 5500, true, true, R.drawable.speech_bubble_left);
                } else {
                    speechBubble.showBubble(R.string.edge_filter_hint, 114, 78, edgeFilterButton, 8, 1, reqTime, reqTime + 5500, true, true, R.drawable.speech_bubble_right);
                }
                result = true;
                AppUtils.logInfo("PuzzlePlayActivity", "showEdgeFilterHint");
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
        return result;
    }

    /**
     * Called after the music dialog toggles; the preference, default true, decides whether the
     * board plays or stops.
     */
    private void toggleBackgroundMusic() {
        boolean musicOn = PrefsStore.getInstance(this).getBoolean("isInGameBackgroundMusicOn", true);
        if (musicOn) {
            boardView.playMusic();
        } else {
            boardView.stopMusic(null);
        }
    }

    /**
     * Shows the completion view, then logs the finish, sets puzzleCompleted and deletes the
     * history. The flag is set before the deletion, so later saveProgress calls, such as the one
     * in onPause, return early and do not write the entry again. When the completion ends, the
     * inventory becomes INVISIBLE, the image info fades in and the next-puzzle view follows after
     * 500 ms.
     */
    private void showCompletion(long reqTime, final boolean isAutoSolve, final Bitmap finalPiecesBitmap) {
        try {
            completionHolder.setVisibility(View.VISIBLE);
            completionView.show(isAutoSolve, reqTime, puzzleUuid, metaDataPath, imagePath, finalPiecesBitmap, coinAward, starAward, boardView.getGamePlayDuration() / 1000L, pieceCount, rotationEnabled, new PuzzleCompletionFullScreenView.CompletionListener() {
                @Override
                public void onShown() {
                    completionHolder.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFinished() {
                    completionView.hideCompletion(200L, isAutoSolve, new ResultCallback() {
                        @Override
                        public void onResult(Object result) {
                            inventoryHolder.setVisibility(View.INVISIBLE);
                            showAltImageInfo(300L);
                            PuzzlePlayActivity.this.showNextPuzzle(500L);
                        }
                    });
                }

                @Override
                public void onFullScreen() {
                    // Full-screen mode hides both ad holders and asks the ad manager to hide its
                    // ads.
                    completionHolder.setVisibility(View.VISIBLE);
                    nativeAdHolder.setVisibility(View.INVISIBLE);
                    bannerAdHolder.setVisibility(View.INVISIBLE);
                    if (adManager != null) {
                        adManager.hideAds();
                    }
                }
            });
            logGameFinish();
            puzzleCompleted = true;
            deleteActiveHistory(false);
            loadRecentHistory();
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * The board returns the swept pieces as a list, which goes back into the inventory; with magic
     * zoom on, the bounding-box filter is set again from zoomLayout.getArea().
     */
    private void sweepPieces() {
        if (boardView != null && pieceInventory != null) {
            boardView.sweep(new ResultCallback() {
                @Override
                public void onResult(Object result) {
                    if (result != null && (result instanceof ArrayList)) {
                        pieceInventory.addItems((ArrayList) result);
                        if (magicZoomOn) {
                            pieceInventory.setBoundingBoxInventoryFilter(zoomLayout.getArea());
                        }
                    }
                }
            }, false, leftHandedUi);
        }
    }

    /**
     * Runs the tutorial flow on the main thread after reqTime; onDestroy cancels it if it has not
     * run yet.
     */
    private void postTutorial(long reqTime, final boolean force) {
        try {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        runTutorialFlow(force);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, reqTime);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on the build thread and stops the performance trace on every exit. Empty paths throw to
     * buildPieces. New games delete stale history and deal all pieces to the inventory; restored
     * games validate, load both views and reconcile the counts. loading is checked after each
     * expensive step, so a build outliving its activity stops without calling back.
     */
    private void doBuildPieces(Rect outerRect, Rect innerRect, ResultCallback responseCallback) {
        Trace perfTrace = FirebasePerformance.startTrace("PuzzlePlayActivity->doBuildPuzzlePieces");
        if (metaDataPath.length() <= 0 || imagePath.length() <= 0) {
            IllegalArgumentException ex = new IllegalArgumentException();
            perfTrace.stop();
            throw ex;
        }
        // Whether saved state exists decides the mode, whatever the extras said.
        fromHistory = pieceInventory.hasSavedState() || boardView.hasSavedState();
        if (!fromHistory) {
            deleteActiveHistory(false);
        }
        // Rotation is applied only to newly built games; a restored game gets pieces built without
        // it and takes orientation from the saved state.
        ArrayList pieces = PieceBuilder.buildPieces(this, metaDataPath, imagePath, outerRect, innerRect, true, !fromHistory ? rotationEnabled : false);
        pieceCount = pieces.size();
        if (!loading) {
            perfTrace.stop();
            return;
        }
        if (fromHistory) {
            validateSavedState(pieces, outerRect, rotationEnabled);
            int[] piecesCountInsideInventory = pieceInventory.loadSavedState(pieces, this);
            if (!loading) {
                perfTrace.stop();
                return;
            }
            int[] piecesCountInsideBoard = boardView.loadSavedState(pieces);
            // Index 0 of each loaded result is summed as the inner piece count and index 1 as the
            // loaded count.
            int innerPieceCount = piecesCountInsideInventory[0] + piecesCountInsideBoard[0];
            int loadedPieceCount = piecesCountInsideInventory[1] + piecesCountInsideBoard[1];
            if (!loading) {
                perfTrace.stop();
                return;
            }
            // Example: 100 pieces with 98 loaded (40 in the inventory, 58 on the board) adds the
            // two pieces found in neither view to the inventory and logs "100-98(i:40,b:58)+2".
            // Too many loaded pieces removes inventory entries the board already holds, walking
            // backwards so removals do not shift indexes not yet visited.
            if (innerPieceCount >= 1) {
                final String logData = String.valueOf(pieceCount) + "-" + loadedPieceCount + "(i:" + piecesCountInsideInventory[1] + ",b:" + piecesCountInsideBoard[1] + ")";
                if (loadedPieceCount < pieceCount) {
                    // put back pieces that are neither on the board nor in the inventory
                    int addedPieces = 0;
                    Iterator<PuzzlePiece> it = pieces.iterator();
                    while (it.hasNext()) {
                        PuzzlePiece piece = it.next();
                        if (!boardView.containsItem(piece) && !pieceInventory.containsItem(piece)) {
                            addedPieces++;
                            pieceInventory.addItem(0, piece, true, false);
                        }
                    }
                    final String logData2 = logData + "+" + String.valueOf(addedPieces);
                    AppUtils.logDebug("PuzzlePlayActivity", "Inner pieces less than total " + logData2);
                    logGameEvent("game_error", "loaded_less_pieces", logData2);
                } else if (loadedPieceCount > pieceCount) {
                    // drop inventory pieces that are already on the board
                    int removedPieces = 0;
                    int i = pieceInventory.getVisibleItemsCount() - 1;
                    while (i >= 0) {
                        if (boardView.containsItem(pieceInventory.getAdapter().getItems().get(i))) {
                            removedPieces++;
                            pieceInventory.getAdapter().removeItem(i, true);
                        }
                        i--;
                    }
                    final String logData3 = logData + "-" + String.valueOf(removedPieces);
                    AppUtils.logDebug("PuzzlePlayActivity", "Inner pieces more than total " + logData3);
                    logGameEvent("game_error", "loaded_more_pieces", logData3);
                }
                if (!loading) {
                    perfTrace.stop();
                    return;
                } else if (responseCallback != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            responseCallback.onResult(true);
                        }
                    });
                    perfTrace.stop();
                    return;
                } else {
                    perfTrace.stop();
                    return;
                }
            } else {
                // Saved state that yields no pieces is discarded, and the code falls through to a
                // fresh game.
                AppUtils.logDebug("PuzzlePlayActivity", "doBuildPuzzlePieces load from history request but no history found!");
                deleteActiveHistory(false);
            }
        }
        if (!loading) {
            perfTrace.stop();
            return;
        }
        // A fresh game puts every piece in the inventory and starts with an empty board.
        pieceInventory.initItems(pieces, this);
        boardView.setItems(new ArrayList());
        if (responseCallback != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    responseCallback.onResult(true);
                }
            });
        }
        perfTrace.stop();
    }

    /**
     * With neither tutorial preference on, or when forced, the classic showTutorial runs.
     * Otherwise, while the tutorial is unseen, each call shows at most one step, in order:
     * dragging, rotation, zoom, option menu, edge filter, extra menu, board lock. The rotation
     * step needs rotation on; zoom and board lock need more than 200 pieces. Each shown step marks
     * its preference.
     */
    private void runTutorialFlow(boolean force) {
        boolean firstTemplatedTut = PrefsStore.getInstance(this).getBoolean("enableFirstTemplatedTutorial", false);
        boolean showStepByStep = PrefsStore.getInstance(this).getBoolean("enableStepByStepTutorial", false);
        if (!firstTemplatedTut && !showStepByStep) {
            showTutorial(force);
            return;
        }
        if (!force) {
            boolean tutorialSeen = PrefsStore.getInstance(this).getBoolean("isGameTutorialSeen", false);
            boolean zoomTutorialSeen = PrefsStore.getInstance(this).getBoolean("isGameZoomOnlyTutorialSeen", false);
            boolean magicZoomOn = PrefsStore.getInstance(this).getBoolean("isInGameMagicZoomOn", true);
            boolean rotationTutorialSeen = PrefsStore.getInstance(this).getBoolean("isGameRotatingTutorialSeen", false);
            boolean draggingTutorialSeen = PrefsStore.getInstance(this).getBoolean("gameDraggingTutorialSeen", false);
            boolean edgeTutorialSeen = PrefsStore.getInstance(this).getBoolean("gameEdgeFilterTutorialSeen", false);
            boolean boardLockSeen = PrefsStore.getInstance(this).getBoolean("gameBoardLockTutorialSeen", false);
            boolean menuSeen = PrefsStore.getInstance(this).getBoolean("gameOptionMenuTutorialSeen", false);
            boolean extraMenuSeen = PrefsStore.getInstance(this).getBoolean("gameExtraMenuTutorialSeen", false);
            if (!tutorialSeen) {
                if (firstTemplatedTut) {
                    PrefsStore.getInstance(this).putValue("firstTemplatedTutorialSeen", "true");
                }
                PuzzleTutorialView.TutorialListener callback = new PuzzleTutorialView.TutorialListener() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onSkipped() {
                    }
                };
                // one tutorial step per game
                if (!draggingTutorialSeen) {
                    logGameEvent("tutorial_begin", "tutorial", "started");
                    tutorialView.setTouchPassThrough(true);
                    tutorialView.setPuzzleAreaFrame(boardView.getPuzzleTargetArea());
                    Object targetArea = null;
                    if (pieceInventory.getAdapter().getItemCount() > 0) {
                        PuzzlePiece firstPiece = pieceInventory.getAdapter().getItems().get(0);
                        if (firstPiece != null) {
                            targetArea = firstPiece.getTargetArea();
                        }
                    }
                    if (targetArea != null) {
                        tutorialView.showDraggingTutorial(callback);
                    } else {
                        tutorialView.showDraggingTutorial(callback);
                    }
                    PrefsStore.getInstance(this).putValue("gameDraggingTutorialSeen", "true");
                } else if (!rotationTutorialSeen && rotationEnabled) {
                    tutorialView.setTouchPassThrough(true);
                    tutorialView.setPuzzleAreaFrame(boardView.getPuzzleTargetArea());
                    tutorialView.showRotationTutorial(callback);
                    PrefsStore.getInstance(this).putValue("isGameRotatingTutorialSeen", "true");
                } else if (magicZoomOn && !zoomTutorialSeen && pieceCount > 200) {
                    tutorialView.setTouchPassThrough(true);
                    tutorialView.setPuzzleAreaFrame(boardView.getPuzzleTargetArea());
                    tutorialView.showZoomTutorial(callback);
                    PrefsStore.getInstance(this).putValue("isGameZoomOnlyTutorialSeen", "true");
                } else if (!menuSeen) {
                    tutorialView.setTouchPassThrough(true);
                    tutorialView.setPuzzleAreaFrame(boardView.getPuzzleTargetArea());
                    tutorialView.showOptionMenuTutorial(callback);
                    PrefsStore.getInstance(this).putValue("gameOptionMenuTutorialSeen", "true");
                } else if (!edgeTutorialSeen) {
                    tutorialView.setTouchPassThrough(true);
                    tutorialView.setPuzzleAreaFrame(boardView.getPuzzleTargetArea());
                    tutorialView.showEdgeFilterTutorial(callback);
                    PrefsStore.getInstance(this).putValue("gameEdgeFilterTutorialSeen", "true");
                } else if (!extraMenuSeen) {
                    tutorialView.setTouchPassThrough(true);
                    tutorialView.setPuzzleAreaFrame(boardView.getPuzzleTargetArea());
                    tutorialView.showExtraMenuTutorial(callback);
                    PrefsStore.getInstance(this).putValue("gameExtraMenuTutorialSeen", "true");
                } else if (!boardLockSeen && pieceCount > 200) {
                    showBoardLockHint();
                    PrefsStore.getInstance(this).putValue("gameBoardLockTutorialSeen", "true");
                }
                // The flags were read at the start, so the whole tutorial is marked seen on the
                // call after the last step was marked, not on the call that shows it.
                if (draggingTutorialSeen && rotationTutorialSeen && zoomTutorialSeen && edgeTutorialSeen && menuSeen && extraMenuSeen && boardLockSeen) {
                    logGameEvent("tutorial_complete", "tutorial", "ended");
                    PrefsStore.getInstance(this).putValue("isGameTutorialSeen", "true");
                }
                return;
            }
            return;
        }
        showTutorial(force);
    }

    /**
     * Resolves the string and shows it for 4500 ms.
     */
    public void showStringToast(int messageRes) {
        showTextToast(getResources().getString(messageRes));
    }

    public void showTextToast(String message) {
        showTimedText(message, 4500L);
    }

    /**
     * Completion messages are forwarded only after the puzzle is completed; earlier ones are
     * dropped.
     */
    @Override
    public void setCompletionMessage(String msg) {
        try {
            if (puzzleCompleted && completionView != null) {
                completionView.handleEvent(msg);
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Shows the dialog at once on the main thread, otherwise posts it there.
     */
    @Override
    public void showConfirm(final String title, final String message, final ResultCallback callback) {
        if (isMainThread()) {
            showConfirmDialog(title, message, callback);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showConfirmDialog(title, message, callback);
                }
            });
        }
    }

    @Override
    public void showMessageRes(int resourceId, long duration) {
        String localizedMsg = getResources().getString(resourceId);
        showTimedText(localizedMsg, duration);
    }

    /**
     * Shows the toast at once on the main thread, otherwise posts it there; every toast helper in
     * this class ends here.
     */
    @Override
    public void showTimedText(final String message, final long duration) {
        if (isMainThread()) {
            showToastMessage(message, duration);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToastMessage(message, duration);
                }
            });
        }
    }

    /**
     * Each action is compared on its own, so exactly the matching branch runs. TUTORIAL forces the
     * flow, and the last four actions need mainMenuFragment.
     */
    @Override
    public void onMenuAction(GameAction action) {
        try {
            if (action == GameAction.SWEEP) {
                sweepPieces();
            }
            if (action == GameAction.SCATTER) {
                scatterPieces();
            }
            if (action == GameAction.AUTO_PLAY) {
                autoPlay();
            }
            if (action == GameAction.PREVIEW_IMAGE) {
                togglePreview();
            }
            if (action == GameAction.GHOST_IMAGE) {
                toggleGhostImage();
            }
            if (action == GameAction.BACKGROUND_IMAGE) {
                showBackgroundDialog();
            }
            if (action == GameAction.MUSIC_SOUND) {
                showMusicDialog();
            }
            if (action == GameAction.MAGIC_ZOOM) {
                toggleMagicZoom();
            }
            if (action == GameAction.TUTORIAL) {
                runTutorialFlow(true);
            }
            if (action == GameAction.SHARE) {
                if (mainMenuFragment != null) {
                    mainMenuFragment.share();
                }
            }
            if (action == GameAction.RATE) {
                if (mainMenuFragment != null) {
                    mainMenuFragment.rate(true);
                }
            }
            if (action == GameAction.HOME) {
                if (mainMenuFragment != null) {
                    mainMenuFragment.goHome();
                }
            }
            if (action == GameAction.EXIT) {
                if (mainMenuFragment != null) {
                    mainMenuFragment.exit(false, true);
                }
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Duration code 1 shows the message for 5000 ms, any other value for 4000 ms.
     */
    @Override
    public void showStatusMessage(String message, int duration) {
        long msgDuration = 4000L;
        if (duration == 1) {
            msgDuration = 5000L;
        }
        try {
            showTimedText(message, msgDuration);
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Back is ignored while loading and while a piece is being dragged. Otherwise the main menu's
     * exit handles it, and the default behaviour runs only when there is no menu fragment.
     */
    @Override
    public void onBackPressed() {
        if (!loading) {
            if (mainMenuFragment != null && dragContainer != null && dragContainer.isDragging()) {
                AppUtils.logInfo("PuzzlePlayActivity", "no back button while dragging.");
                return;
            } else if (mainMenuFragment != null) {
                mainMenuFragment.exit(true, true);
                AppUtils.logInfo("PuzzlePlayActivity", "onBackPressed 1");
                return;
            } else {
                super.onBackPressed();
                AppUtils.logInfo("PuzzlePlayActivity", "onBackPressed 2");
            }
        }
    }

    /**
     * The loading view is up before anything else, and showLoading assigns dragContainer for
     * buildUi. A state saved after completion sends the player home after 200 ms instead of
     * rebuilding. Otherwise buildUi runs 300 ms later with the intent extras.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isReady()) {
            String uiAlignment;
            leftHandedUi = PrefsStore.getInstance(this).getBoolean("showLeftHandedView", leftHandedUi);
            if (leftHandedUi) {
                setContentView(R.layout.activity_puzzle_play_left_handed);
                uiAlignment = "left_handed";
            } else {
                setContentView(R.layout.activity_puzzle_play);
                uiAlignment = "right_handed";
            }
            AppUtils.logInfo("PuzzlePlayActivity", "inventory_alignment -> " + uiAlignment);
            AppUtils.logDebug("PuzzlePlayActivity", "onCreate");
            showLoading();
            boolean isPuzzleCompleted = savedInstanceState != null ? savedInstanceState.getBoolean("PuzzleCompletedSavedState", false) : false;
            if (isPuzzleCompleted) {
                AppUtils.logInfo("PuzzlePlayActivity", "returning To Already Completed Puzzle");
                AppUtils.logDebug("PuzzlePlayActivity", "Going back to home screen to handle any pending rewards there");
                navigateHome(200L);
                return;
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Bundle extras = getIntent().getExtras();
                    buildUi(extras);
                }
            }, 300L);
        }
    }

    /**
     * verifySavedProgress runs first, while the views still exist, and leaves no save running.
     * Pending posts are then cancelled, and fields are nulled so that late callbacks hit their
     * null checks.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtils.logDebug("PuzzlePlayActivity", "onDestroy");
        // The check needs the views, so it runs before they are released, and its joins leave no
        // save thread running.
        verifySavedProgress();
        if (puzzleCompleted) {
            if (completionView != null) {
                completionView.stopAnimations("onDestroy");
                completionView.handleEvent("destroy");
            }
        } else if (templatedPuzzle) {
            logGameEvent("templated_game_skipped", "onDestroy", "PuzzleNotCompleted");
        }
        // Clearing loading stops a build thread still running at its next check, so it neither
        // calls back nor touches released views.
        loading = false;
        puzzleCompleted = false;
        if (dragContainer != null) {
            dragContainer.release();
        }
        if (previewWindow != null) {
            previewWindow.release();
        }
        if (boardView != null) {
            boardView.release();
        }
        if (pieceInventory != null) {
            pieceInventory.release();
        }
        if (musicDialog != null) {
            musicDialog.release();
        }
        if (backgroundThemeDialog != null) {
            backgroundThemeDialog.release();
        }
        if (nextPuzzleView != null) {
            nextPuzzleView.release();
        }
        if (completionView != null) {
            completionView.release();
        }
        if (adManager != null) {
            adManager.destroy();
            adManager = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        previewWindow = null;
        boardView = null;
        pieceInventory = null;
        musicDialog = null;
        backgroundThemeDialog = null;
        completionView = null;
        nextPuzzleView = null;
        historyList = null;
        // Writes pending preferences out before the activity goes away.
        if (PrefsStore.hasInstance()) {
            PrefsStore.getInstance(this).flush();
        }
    }

    /**
     * Pauses the game and starts a validating save; verifySavedProgress later waits for this save
     * thread. Ad playback is paused too.
     */
    @Override
    public void onPause() {
        try {
            super.onPause();
            AppUtils.logDebug("PuzzlePlayActivity", "onPause");
            if (boardView != null) {
                boardView.pauseGame();
                saveProgress(true);
            }
            if (adManager != null) {
                adManager.pause();
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AppUtils.logDebug("PuzzlePlayActivity", "onRestart");
    }

    /**
     * Resumes the game and the ads, and gives the one-time ad preload another chance.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.logDebug("PuzzlePlayActivity", "onResume 1");
        if (boardView != null) {
            boardView.resumeGame();
            AppUtils.logDebug("PuzzlePlayActivity", "onResume 2");
        }
        if (adManager != null) {
            adManager.resume();
            AppUtils.logDebug("PuzzlePlayActivity", "onResume 3");
            maybePreloadAds();
            AppUtils.logDebug("PuzzlePlayActivity", "onResume 4");
        }
    }

    /**
     * Only the completion flag is kept; onCreate reads it to go home instead of rebuilding a
     * finished puzzle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AppUtils.logInfo("PuzzlePlayActivity", "onSaveInstanceState");
        if (puzzleCompleted) {
            AppUtils.logInfo("PuzzlePlayActivity", "PuzzleCompletedSavedState -> true");
            outState.putBoolean("PuzzleCompletedSavedState", true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppUtils.logDebug("PuzzlePlayActivity", "onStop");
    }
}
