/*
 * Collects the absolute paths still in use into one set. It then walks each cut folder's rotating
 * and noneRotating subfolders and the download directory, deleting any direct child whose absolute
 * path is not in that set. init must come before run, since run reads the context and repository
 * it stores, and dispose clears both.
 */
package lf;

import android.content.Context;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import nf.PuzzleConfig;
import nf.PuzzleItem;
import nf.PuzzleRepository;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleBoardView;

/**
 * Housekeeping run from the third launch on: removes saved-state folders that no active history
 * entry uses, and downloaded images that no history or catalog entry needs.
 */
public class StartupTasks {
    private Context context;
    private PuzzleRepository repository;

    public void init(Context context) {
        this.context = context.getApplicationContext();
        repository = PuzzleRepository.getInstance(context);
    }

    public void run() {
        Set<String> keep = new HashSet<>();
        for (PuzzleItem item : repository.getPuzzleHistory()) {
            PuzzleConfig config = item.getConfig();
            if (config == null) continue;
            // Image paths are kept for finished entries too, so a finished puzzle shown again
            // keeps its picture.
            keep.add(new File(config.getImagePath(context, true)).getAbsolutePath());
            if (!item.isFinished()) {
                keep.add(new File(PuzzleBoardView.getSavedStateFolder(context, item.getMetaDataPath(), item.isRotating(), item.getUuid())).getAbsolutePath());
            }
        }
        for (PuzzleConfig config : repository.getPuzzles()) {
            keep.add(new File(config.getImagePath(context, true)).getAbsolutePath());
        }
        // Saved states lie in <files>/<cut>/<rotating|noneRotating>/<uuid>.
        File[] cuts = new File(AppUtils.getAppFilesFolder(context)).listFiles();
        // listFiles gives null when the files folder is missing. Plain files among the entries
        // yield null subfolder listings, which removeUnused skips.
        for (int i = 0; cuts != null && i < cuts.length; i++) {
            for (String rotation : new String[]{"rotating", "noneRotating"}) {
                removeUnused(new File(cuts[i], rotation), keep);
            }
        }
        removeUnused(new File(AppUtils.getDownloadDirectory(context)), keep);
    }

    private void removeUnused(File folder, Set<String> keep) {
        File[] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            // Matching is by absolute path, which is why every kept path went through
            // getAbsolutePath.
            if (!keep.contains(files[i].getAbsolutePath())) {
                AppUtils.logDebug("StartupTasks", "removing " + files[i]);
                AppUtils.deleteFile(files[i].getPath());
            }
        }
    }

    public void dispose() {
        context = null;
        repository = null;
    }
}
