/*
 * Drives the new-game dialog: the player picks a cut and rotation and resumes or restarts saved
 * progress, the image is fetched if needed, and a game intent goes to the listener. create() lists
 * and labels the cuts on a pool thread and delivers the helper on the main thread. setPuzzleConfig
 * must come before show(), which otherwise does nothing. show() rebuilds the dialog each time, and
 * clicks on the cut and rotation views refresh the buttons from the saved state. A confirm goes
 * through start() and, when the image is not local, a PuzzleLoaderTask before openGame() builds
 * the intent; setActive(false) tears down the dialog and any download.
 */
package uf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jf.AdManager;
import lf.AppUtils;
import lf.PuzzleSizeHelper;
import mf.PuzzleLoaderTask;
import nf.PuzzleConfig;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayActivity;
import u2.ImageLoader;

/**
 * The new-game dialog over a screen's root layout: the cut (the files of assets/metaData, with
 * their coins and stars) and rotation; continue or start over when progress is saved; the image
 * download when it isn't local; then the game's intent to the listener.
 */
public class NewGameHelper {
    private final Activity activity;
    private final Listener listener;
    private final ViewGroup rootLayout;
    /**
     * Metadata paths sorted by ascending piece count; labels holds the matching text at the same
     * index.
     */
    private final List<String> cuts;
    private final List<String> labels;
    private PuzzleConfig config;
    private ActionDialog dialog;
    private RadioGroup cutGroup;
    private CheckBox rotationBox;
    private TextView statusText;
    /**
     * Non-null only while a download runs; it blocks a second start and is cancelled by
     * setActive(false).
     */
    private PuzzleLoaderTask loadTask;

    private NewGameHelper(Activity activity, Listener listener, ViewGroup rootLayout, List<String> cuts, List<String> labels) {
        this.activity = activity;
        this.listener = listener;
        this.rootLayout = rootLayout;
        this.cuts = cuts;
        this.labels = labels;
    }

    /**
     * Reads the cuts and their awards off the UI thread, then hands the helper to the callback on
     * the UI thread.
     */
    public static void create(final Activity activity, final Listener listener, final ViewGroup rootLayout, final Callback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final List<String> cuts = new ArrayList<>();
                final List<String> labels = new ArrayList<>();
                try {
                    for (String name : activity.getAssets().list("metaData")) {
                        if (name.endsWith(".json")) cuts.add(PuzzleSizeHelper.META_DATA_FOLDER + name);
                    }
                    // The cuts are ordered by the piece count PuzzleSizeHelper gives for each
                    // path, smallest first.
                    Collections.sort(cuts, new Comparator<String>() {
                        @Override
                        public int compare(String a, String b) {
                            return Integer.compare(PuzzleSizeHelper.getPieceCount(a), PuzzleSizeHelper.getPieceCount(b));
                        }
                    });
                    for (String cut : cuts) {
                        int[] awards = PuzzleSizeHelper.getAwards(activity, PuzzleSizeHelper.getGridSize(cut));
                        // Each label carries the piece count and the two award values looked up
                        // for that cut's grid size.
                        labels.add(activity.getString(R.string.new_game_cut, PuzzleSizeHelper.getPieceCount(cut), awards[0], awards[1]));
                    }
                } catch (Exception ex) {
                    // On a failure the lists keep what was gathered so far, and the helper is
                    // still delivered.
                    AppUtils.logException(ex);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The helper is built on the main thread, and not at all if the activity
                        // is already finishing.
                        if (!activity.isFinishing()) callback.onReady(new NewGameHelper(activity, listener, rootLayout, cuts, labels));
                    }
                });
            }
        });
    }

    public void setPuzzleConfig(PuzzleConfig config) {
        this.config = config;
    }

    /**
     * Opens the dialog for the puzzle set last, on its cut and rotation when it has them, else on
     * 7x5 without rotation.
     */
    public void show() {
        if (config == null) return;
        // Closing any earlier dialog and download first means a repeated show() replaces the old
        // dialog instead of stacking a second one.
        setActive(false);
        dialog = new ActionDialog(activity, rootLayout, new ActionDialog.ActionDialogListener() {
            @Override
            public void onActionSelected(String tag) {
                // Any tag other than the two buttons, such as the close button, counts as a
                // cancel. Positive starts or continues and Negative is the start-over button; both
                // are ignored while a download is running.
                if (!tag.equals("Positive") && !tag.equals("Negative")) onCancelled();
                else if (loadTask == null) start(tag.equals("Negative"));
            }

            @Override
            public void onCancelled() {
                setActive(false);
                listener.onCancelled();
            }
        });
        View.OnClickListener refresh = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateButtons();
            }
        };
        // With no stored cut path, the 7x5 metadata path is preselected.
        String selected = config.getMetaDataPath().length() > 0 ? config.getMetaDataPath() : PuzzleSizeHelper.getMetaDataPath("7x5");
        cutGroup = new RadioGroup(activity);
        for (int i = 0; i < cuts.size(); i++) {
            RadioButton button = new RadioButton(activity);
            // The RadioGroup tracks its checked button by id, and selectedCut looks the button up
            // by that id, so each one needs a unique id.
            button.setId(View.generateViewId());
            button.setTag(cuts.get(i));
            button.setText(labels.get(i));
            button.setOnClickListener(refresh);
            cutGroup.addView(button);
            // The first button is checked so a cut is selected even when none matches. A later
            // button matching the preselected path takes over the check, since a RadioGroup keeps
            // only one.
            if (i == 0 || cuts.get(i).equals(selected)) button.setChecked(true);
        }
        rotationBox = new CheckBox(activity);
        rotationBox.setText(R.string.new_game_rotation);
        rotationBox.setTag("rotation");
        rotationBox.setChecked(config.isRotating());
        rotationBox.setOnClickListener(refresh);
        statusText = new TextView(activity);
        dialog.getBody().addView(cutGroup);
        dialog.getBody().addView(rotationBox);
        dialog.getBody().addView(statusText);
        updateButtons();
        dialog.show();
    }

    private String selectedCut() {
        return (String) cutGroup.findViewById(cutGroup.getCheckedRadioButtonId()).getTag();
    }

    /**
     * Start, or continue and start over when the chosen cut and rotation have saved progress.
     */
    private void updateButtons() {
        boolean saved = PuzzlePlayActivity.hasSavedState(activity, selectedCut(), rotationBox.isChecked(), config.getUuid());
        // With saved progress the dialog shows the saved message, a continue button and a
        // start-over button. Without it, it shows only a start button, and the start-over slot
        // gets -1.
        dialog.setup(-1, R.drawable.ic_puzzle_piece_crown_cut_out_alt, saved ? R.string.new_game_saved : -1,
                saved ? R.string.continue_game : R.string.start_game, R.drawable.ic_check_gold_48dp,
                saved ? R.string.start_over : -1, R.drawable.ic_extension_white_48dp, -1, -1);
        dialog.setTitleText(config.getTitle());
        dialog.setShowCloseButton(true);
    }

    private void start(final boolean startOver) {
        // Cut and rotation are read now, so changes made in the dialog during the download do not
        // alter the game that opens.
        final String cut = selectedCut();
        final boolean rotation = rotationBox.isChecked();
        if (config.hasLocalImage(activity)) {
            openGame(cut, rotation, startOver);
            return;
        }
        statusText.setText(activity.getString(R.string.new_game_downloading, 0));
        loadTask = new PuzzleLoaderTask(ImageLoader.with(activity), 30, 2, true, new PuzzleLoaderTask.LoaderCallback() {
            @Override
            public void onProgress(PuzzleLoaderTask.LoaderResult loaderResult) {
                statusText.setText(activity.getString(R.string.new_game_downloading, loaderResult.progress));
            }

            @Override
            public void onComplete(PuzzleLoaderTask.LoaderResponse loaderResponse) {
                loadTask = null;
                // Exactly one result means the image arrived. Anything else shows the failure
                // text, and because loadTask is already null the player can try again.
                if (loaderResponse.results.size() == 1) openGame(cut, rotation, startOver);
                else statusText.setText(R.string.new_game_download_failed);
            }
        });
        loadTask.execute(new PuzzleLoaderTask.LoaderParams(activity, config.getImageUrl(), AppUtils.getDownloadDirectory(activity), config.getId() + ".jpg"));
    }

    private void openGame(String cut, boolean rotation, boolean startOver) {
        // Starting over deletes the saved progress for this cut, rotation and puzzle before the
        // intent is built.
        if (startOver) PuzzlePlayActivity.deletePuzzleData(activity, cut, rotation, config.getUuid());
        Intent intent = config.createGameIntent(activity, cut, rotation);
        intent.putExtra("showInterstitial", AdManager.getInstance(activity).shouldShowInterstitial());
        listener.onConfigurationSelected(intent);
    }

    /**
     * True shows the dialog again; false closes it and stops a running download.
     */
    public void setActive(boolean active) {
        if (active) {
            show();
            return;
        }
        // cancel(true) may interrupt the running download; clearing loadTask lets the next show()
        // start afresh.
        if (loadTask != null) loadTask.cancel(true);
        loadTask = null;
        if (dialog != null) dialog.dismiss();
    }

    public interface Listener {
        void onConfigurationSelected(Intent intent);

        void onCancelled();
    }

    public interface Callback {
        void onReady(NewGameHelper helper);
    }
}
