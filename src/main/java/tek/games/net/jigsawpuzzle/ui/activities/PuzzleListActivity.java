/*
 * Lists the repository's puzzles in a grid whose column count follows the screen width, and routes
 * every way of starting a game through one NewGameHelper. The helper arrives later through its
 * Callback, so taps before then do nothing. A pending share link is checked only once the helper
 * exists. When the helper hands back a configured intent, the game starts, either directly or
 * behind an interstitial, and this task is finished.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import lf.AppUtils;
import lf.DeepLinkHandler;
import nf.PuzzleConfig;
import nf.PuzzleRepository;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.base.CustomAppThemedActivityBase;
import u2.ImageLoader;
import uf.NewGameHelper;

/**
 * The puzzle list: the repository's puzzles (bundled, then the server's) as a grid of thumbnails
 * and titles. A tap opens the new-game dialog, a button the history; a pending share link of a
 * catalog puzzle opens that puzzle's dialog. Back leaves the app.
 */
public class PuzzleListActivity extends CustomAppThemedActivityBase {
    /**
     * Null until onReady runs; openNewGame checks it.
     */
    private NewGameHelper newGameHelper;
    private List<PuzzleConfig> puzzles;
    private int thumbnailWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns after finish when the repository isn't loaded, so the layout and list are never
        // built without puzzle data.
        if (!isActivityReady()) return;
        setContentView(R.layout.activity_puzzle_list);
        puzzles = PuzzleRepository.getInstance().getPuzzles();
        // One column per 160 dp, never fewer than two: 411 dp gives 2 columns, 800 dp gives 5.
        int spanCount = Math.max(2, getResources().getConfiguration().screenWidthDp / 160);
        // Each thumbnail is requested at one column's width in pixels, e.g. 1080 / 2 = 540.
        thumbnailWidth = getResources().getDisplayMetrics().widthPixels / spanCount;
        RecyclerView list = findViewById(R.id.puzzleList);
        list.setLayoutManager(new GridLayoutManager(this, spanCount));
        list.setAdapter(new PuzzleAdapter());
        findViewById(R.id.btnHistory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playSound(50, "button_click");
                startActivity(new Intent(PuzzleListActivity.this, PuzzleHistoryActivity_ND.class));
                overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
            }
        });
        NewGameHelper.create(this, new NewGameHelper.Listener() {
            @Override
            public void onConfigurationSelected(Intent intent) {
                // The helper's intent decides the route: with showInterstitial set, it goes
                // through TransientInterstitialActivity, which starts the game itself afterwards.
                boolean interstitial = intent.getBooleanExtra("showInterstitial", false);
                intent.setClass(PuzzleListActivity.this, interstitial ? TransientInterstitialActivity.class : AppUtils.getGameActivityClass(PuzzleListActivity.this));
                startActivity(intent);
                overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                // finishAffinity closes this screen and the rest of the task beneath it, so back
                // from the game does not return here.
                ActivityCompat.finishAffinity(PuzzleListActivity.this);
                newGameHelper.setActive(false);
            }

            @Override
            public void onCancelled() {
            }
        }, getRootLayout(), new NewGameHelper.Callback() {
            @Override
            public void onReady(NewGameHelper helper) {
                newGameHelper = helper;
                // The link is checked here rather than in onCreate because openNewGame needs the
                // helper.
                openSharedPuzzle();
            }
        });
    }

    /**
     * A pending share link whose pid the catalog holds opens that puzzle's dialog.
     */
    private void openSharedPuzzle() {
        Uri link = DeepLinkHandler.takePendingLink("share");
        String pid = link != null ? link.getQueryParameter("pid") : null;
        // A missing link or parameter gives null, and an unknown pid gives no config, so in those
        // cases nothing opens.
        PuzzleConfig config = pid != null ? PuzzleRepository.getInstance().getPuzzle(pid) : null;
        if (config != null) openNewGame(config);
    }

    private void openNewGame(PuzzleConfig config) {
        if (newGameHelper == null) return;
        playSound(50, "button_click");
        newGameHelper.setPuzzleConfig(config);
        newGameHelper.show();
    }

    @Override
    public void onBackPressed() {
        // Ends this screen instead of running the default back handling.
        finish();
    }

    private class PuzzleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            return puzzles.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // ViewHolder is abstract, hence the empty anonymous subclass; its views are found by
            // id on each bind.
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.item_puzzle_list, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final PuzzleConfig config = puzzles.get(position);
            ((TextView) holder.itemView.findViewById(R.id.txtPuzzleTitle)).setText(config.getTitle());
            ImageView thumbnail = holder.itemView.findViewById(R.id.imgPuzzleThumbnail);
            // Rows are recycled, so each branch sets the image itself; a mystery puzzle gets a
            // fixed icon instead of its picture.
            if (config.isMystery()) {
                thumbnail.setTag(null);
                thumbnail.setImageResource(R.drawable.ic_puzzle_piece_crown_cut_out_alt);
            } else {
                ImageLoader.with(PuzzleListActivity.this).load(config, thumbnail, thumbnailWidth, null);
            }
            // A new listener on each bind captures this position's config, so a recycled row opens
            // the puzzle it now shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openNewGame(config);
                }
            });
        }
    }
}
