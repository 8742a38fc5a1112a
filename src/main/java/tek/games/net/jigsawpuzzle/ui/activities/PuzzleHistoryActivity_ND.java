/*
 * Shows the player's finished-puzzle history as a paged grid and lets them save or share a
 * rendered image of any entry, or start a new game from it. After creation it waits briefly, reads
 * the history from PuzzleRepository, builds the grid and paging controls, and registers for
 * pending rewarded-video rewards. Save and share both go through prepareAndSaveImage, which finds
 * or downloads the puzzle image, draws either a badge or a score bar onto a 1070x720 copy on a
 * worker thread, and saves it to the gallery. A shared main-thread Handler delays page changes and
 * activity launches, and the saving flag blocks new dialogs while a save runs.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lf.AppUtils;
import lf.PermissionHelper;
import lf.PrefsStore;

import mf.PuzzleLoaderTask;

import nf.PuzzleConfig;
import nf.PuzzleItem;
import nf.PuzzleRepository;

import jf.AdManager;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.base.CustomAppThemedActivityBase;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

import u2.ImageLoader;

import uf.ActionDialog;
import uf.NewGameHelper;

import wf.HistoryAdapter;
import wf.HistoryItemListener;

public class PuzzleHistoryActivity_ND extends CustomAppThemedActivityBase implements HistoryItemListener, AdManager.AdListener
{
	//region Variables
	//UI Components
	private RelativeLayout footerHolder;
	/**
	 * Holds the grid; its width is the preferred base for item sizing once it has been laid out.
	 */
	private LinearLayout contentPanel;
	private LinearLayout historyTitlePanel;
	private CompositeButton showMoreButton;
	private CompositeButton previousPageButton;
	private CompositeButton nextPageButton;
	private RecyclerView historyList;
	private LabelView noHistoryLabel;
	private LabelView titleLabel;
	private LabelView itemsCountLabel;
	
	/**
	 * The full history list; the adapter may hold only the current page of it.
	 */
	private List puzzles;
	private GridLayoutManager layoutManager;
	private HistoryAdapter adapter;
	/**
	 * Created with the activity, so its posted runnables run on the thread that builds the
	 * activity; onDestroy clears it.
	 */
	final Handler handler = new Handler();
	/**
	 * Zero-based page index, changed only when the target page has at least one item.
	 */
	private int currentPage = 0;
	/**
	 * Set when a save thread is prepared and cleared when it finishes, so no save or share dialog
	 * opens during a save.
	 */
	private boolean saving = false;
	private ActionDialog shareDialog;
	private ActionDialog saveDialog;
	/**
	 * Only one download runs at a time; a new load request cancels the previous task.
	 */
	private PuzzleLoaderTask loadTask;
	/**
	 * Filled asynchronously by NewGameHelper's onReady callback, so it stays null until the helper
	 * is ready.
	 */
	private NewGameHelper newGameLauncher;
	
	//endregion
	
	//region Standard Methods
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Stop before inflating any layout if the base class says the activity cannot run.
		if(!isActivityReady()) {
			return;
		}

		super.setContentView(R.layout.activity_puzzle_history_nd);
		super.setContentWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		super.setContentHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		super.setContentMargin(0);
		// The loading overlay stays up until showHistory or the empty-history branch hides it.
		super.showLoadingOverlay(4);
		// The history load waits 300 ms after creation instead of running inside onCreate.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				loadHistory();
			}
		}, 300);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Drops the delayed load, page change and activity start, so none runs after destroy.
		handler.removeCallbacksAndMessages(null);
		// Releases cached bitmaps from the image loader, since the grid's thumbnails are no longer
		// shown.
		ImageLoader.get(PuzzleHistoryActivity_ND.this).clearMemory();
	}

	@Override
	public void onBackPressed()
	{
		// finish runs after the base back handling so the activity closes, then the slide-right
		// transition is applied.
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
	}
	
	//endregion

	//region Puzzle List Methods
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		// Only rebuilds when the grid has already been set up; before loadHistory has finished,
		// both are null and the change is ignored.
		if(layoutManager != null && adapter != null)
		{
			int orientation = newConfig.orientation;
			boolean isLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);
			int[] screenSize = AppUtils.getScreenSize(PuzzleHistoryActivity_ND.this);
			// Takes the first screen dimension in landscape and the second otherwise; unlike the
			// first setup, the content panel width is not used here.
			int screenWidth = isLandscape ? screenSize[0] : screenSize[1];
			int[] gridInfo = calculateGridLayout(PuzzleHistoryActivity_ND.this, screenWidth, adapter.getItemCount());
			int spanCount = gridInfo[0];
			int itemWidth = gridInfo[1];
			int itemHeight = gridInfo[2];
			// The layout manager is detached and reattached so the new span count takes effect,
			// and the adapter is reset so every cell is rebound with the new item size.
			historyList.setLayoutManager(null);
			layoutManager.setSpanCount(spanCount);
			historyList.setLayoutManager(layoutManager);
			historyList.setAdapter(null);
			adapter.setItemSize(itemWidth, itemHeight);
			historyList.setAdapter(adapter);
		}
	}
	//endregion
	
	//region HistoryItemListener Methods
	@Override
	public void onNewGame(PuzzleItem puzzleItem)
	{
		// Null items are ignored; any failure while preparing the new game is logged rather than
		// thrown back into the adapter.
		if(puzzleItem != null)
		{
			try
			{
				requestNewGame(puzzleItem);
			}
			catch(Exception ex)
			{
				AppUtils.logException(ex);
			}
		}
	}
	
	@Override
	public void onImageNotFound(PuzzleItem puzzleItem)
	{
		showMessage(R.string.image_not_found);
		trackEvent("puzzle_history", "image_not_found");
	}
	
	@Override
	public void onSave(PuzzleItem puzzleItem)
	{
		if(puzzleItem != null)
		{
			try
			{
				showSaveDialog(puzzleItem);
				trackEvent("puzzle_history", "save_request");
			}
			catch(Exception ex)
			{
				AppUtils.logException(ex);
			}
		}
	}
	
	@Override
	public void onShare(PuzzleItem puzzleItem)
	{
		if(puzzleItem != null)
		{
			try
			{
				showShareDialog(puzzleItem);
				trackEvent("puzzle_history", "share_request");
			}
			catch(Exception ex)
			{
				AppUtils.logException(ex);
			}
		}
	}
	//endregion
	
	//region ActionSheet Methods
	private void showSaveDialog(final PuzzleItem puzzleItem)
	{
		// No dialog while an image is being saved, so two saves cannot overlap.
		if(saving) return;
		saveDialog = new ActionDialog(PuzzleHistoryActivity_ND.this, getRootLayout(), new ActionDialog.ActionDialogListener()
		{
			@Override
			public void onActionSelected(String tag)
			{
				if(saveDialog != null)
				{
					// Only the "Positive" action saves; any other tag just closes the dialog.
					if(tag.equalsIgnoreCase("Positive"))
					{
						// The name uses day_month_year hour_minute_second with a "_Photo.jpg"
						// suffix, so saves made in different seconds get different files.
						SimpleDateFormat sdf = new SimpleDateFormat("dd_MM_yy HH_mm_ss");
						String fileName = sdf.format(new Date()) + "_Photo.jpg";
						// If the permission check fails, the dialog is left open and nothing is
						// saved or recorded.
						if(PermissionHelper.checkPermission(PuzzleHistoryActivity_ND.this, 12345))
						{
							saveDialog.dismiss();
							// The save time is stored as milliseconds since the epoch, written as
							// a string.
							PrefsStore.getInstance(PuzzleHistoryActivity_ND.this).putString("last_puzzle_save_time", String.valueOf(new Date().getTime()));
							prepareAndSaveImage(false, puzzleItem, fileName, new ResultCallback()
							{
								@Override
								public void onResult(Object object)
								{
									// Success is reported only when the worker returns a Uri; null
									// or any other type counts as a failure.
									int msgId = (object != null && object instanceof Uri) ? R.string.successfully_saved : R.string.unable_to_save;
									showMessage(msgId);
									trackEvent("common_menu", "save_score");
								}
							});
						}
					}
					else
					{
						saveDialog.dismiss();
					}
				}
			}
			
			@Override
			public void onCancelled()
			{
			}
		});
		// Configures title, prompt, a positive button and a cancel button; the -1 pair leaves the
		// middle action without text or icon.
		saveDialog.setup(R.string.save_to_gallery, R.drawable.ic_save_white_48dp, R.string.would_you_like_to_save_puzzle, R.string.yes_sure, R.drawable.ic_check_gold_48dp, -1, -1, R.string.cancel, R.drawable.ic_close_white_48dp);
		saveDialog.show();
	}
	
	private void showShareDialog(final PuzzleItem puzzleItem)
	{
		if(saving) return;
		shareDialog = new ActionDialog(PuzzleHistoryActivity_ND.this, getRootLayout(), new ActionDialog.ActionDialogListener()
		{
			@Override
			public void onActionSelected(String tag)
			{
				if(shareDialog != null)
				{
					// Any action other than the two share choices closes the dialog without
					// sharing.
					if(!tag.equalsIgnoreCase("Positive") && !tag.equalsIgnoreCase("Negative"))
					{
						shareDialog.dismiss();
						return;
					}
					if(PermissionHelper.checkPermission(PuzzleHistoryActivity_ND.this, 12345))
					{
						shareDialog.dismiss();
						// "Negative" shares the image with the score details drawn on it
						final boolean showInfo = tag.equalsIgnoreCase("Negative");
						// Unlike the save path, the shared file name has no "_Photo" suffix.
						String fileName = new SimpleDateFormat("dd_MM_yy HH_mm_ss").format(new Date()) + ".jpg";
						prepareAndSaveImage(showInfo, puzzleItem, fileName, new ResultCallback()
						{
							@Override
							public void onResult(Object object)
							{
								if(object != null && object instanceof Uri)
								{
									Uri imageUri = (Uri) object;
									String puzzleId = puzzleItem.getPuzzleId();
									String hash;
									String shareLink;
									// A link is built only when the puzzle id is non-empty and the
									// hash call returns a non-empty value, giving the base link +
									// "?q=" + hash + "&pid=" + id.
									if(puzzleId != null && puzzleId.length() > 0
											&& (hash = AppUtils.computeHash("requestPostBodyHash", puzzleId)) != null
											&& hash.length() > 0)
									{
										shareLink = getResources().getString(R.string.app_score_share_link_no_hash) + "?q=" + hash + "&pid=" + puzzleId;
									}
									else
									{
										shareLink = "";
									}
									// With no link built, the generic share text resource is sent
									// instead.
									String message = shareLink.length() == 0 ? getResources().getString(R.string.app_score_share_link) : shareLink;
									shareScore(imageUri, message);
									return;
								}
								// Failure messages differ: the score-image variant has its own
								// text.
								if(showInfo)
								{
									showMessage(R.string.unable_to_save_puzzle_score);
									return;
								}
								showMessage(R.string.unable_to_save);
							}
						});
					}
				}
			}
			
			@Override
			public void onCancelled()
			{
			}
		});
		// Plain share is the positive action and score share is the negative one; there is no
		// cancel button, so the close button is enabled instead.
		shareDialog.setup(R.string.share, R.drawable.ic_share_white_48dp, R.string.would_you_like_to_share_puzzle, R.string.share_puzzle, R.drawable.ic_share_gold_48dp, R.string.share_puzzle_score, R.drawable.ic_insert_chart_white_48dp, -1, -1);
		shareDialog.setShowCloseButton(true);
		shareDialog.show();
	}
	//endregion
	
	//region Class Methods
	private void showHistory(List puzzleList)
	{
		// Views are looked up only once, because this method can run after some of them were
		// already found by the empty-history path.
		if(historyTitlePanel == null)
		{
			historyTitlePanel = (LinearLayout) findViewById(R.id.pnlHistoryTitle);
		}
		if(contentPanel == null)
		{
			contentPanel = (LinearLayout) findViewById(R.id.pnlContentHolder);
		}
		if(titleLabel == null)
		{
			titleLabel = (LabelView) findViewById(R.id.txtHistoryTitle);
		}
		if(itemsCountLabel == null)
		{
			itemsCountLabel = (LabelView) findViewById(R.id.txtHistoryItemsCount);
		}
		if(footerHolder == null)
		{
			footerHolder = (RelativeLayout) findViewById(R.id.pnlFooterHolder);
		}
		if(showMoreButton == null)
		{
			showMoreButton = (CompositeButton) findViewById(R.id.btnShowMore);
		}
		if(previousPageButton == null)
		{
			previousPageButton = (CompositeButton) findViewById(R.id.btnPreviousPage);
		}
		if(nextPageButton == null)
		{
			nextPageButton = (CompositeButton) findViewById(R.id.btnNextPage);
		}
		if(historyList == null)
		{
			historyList = (RecyclerView) findViewById(R.id.puzzleHistoryList);
		}
		this.puzzles = puzzleList;
		// Paging appears only when the list is larger than one page; with a phone page size of 20,
		// 21 items turn paging on and 20 do not.
		boolean showPagingUI = (puzzleList != null && puzzleList.size() > getPageSize() && this.puzzles.size() >= getPageSize());
		setupHistoryList(puzzleList, showPagingUI);
		// Listeners are cleared and reset on each call so a button never keeps an older handler.
		previousPageButton.setOnClickListener(null);
		previousPageButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				playSound(50, "button_click");
				previousPage();
			}
		});
		nextPageButton.setOnClickListener(null);
		nextPageButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				playSound(50, "button_click");
				nextPage();
			}
		});
		showMoreButton.setOnClickListener(null);
		// Show-more behaves like the next-page button; changePage then hides it for good.
		showMoreButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(final View view)
			{
				playSound(50, "button_click");
				nextPage();
			}
		});
		updateItemsCountLabel(showPagingUI);
		footerHolder.setVisibility(showPagingUI ? LinearLayout.VISIBLE : LinearLayout.GONE);
		showMoreButton.setVisibility(showPagingUI ? LinearLayout.VISIBLE : LinearLayout.GONE);
		// Both arrow buttons start hidden; changePage fades them in once the user leaves the first
		// page.
		previousPageButton.setVisibility(LinearLayout.GONE);
		nextPageButton.setVisibility(LinearLayout.GONE);
		
		// The new-game helper is prepared only after a non-empty history is shown, so new-game
		// requests before that are ignored.
		createNewGameLauncher();
		
		super.hideLoadingOverlay(0);
	}
	
	/**
	 * Returns {spanCount, itemWidth, itemHeight}. The start span depends on orientation, tablet
	 * status and item count. The span is then reduced while items would be narrower than the
	 * minimum width, but never below 2. Example: landscape phone, 10 items, width 1000 px after
	 * the margin, padding 20, minimum 240: span 5 gives (1000-100)/5=180, span 4 gives 230, span 3
	 * gives 313, which is kept.
	 */
	private int[] calculateGridLayout(Context context, int screenWidth, int totalItems)
	{
		int[] gridInfo = new int[]{0, 0, 0};
		Configuration config = context.getResources().getConfiguration();
		int orientation = config.orientation;
		boolean isLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);
		boolean isTablet = AppUtils.isTablet(context);
		float aspectRatio = context.getResources().getDimension(R.dimen.puzzle_mask_aspect_ratio);
		// Padding is the item padding dimension minus 2 dp, doubled to cover both sides of a cell.
		int padding = AppUtils.dpToPx(context, 2) * -1;
		padding = (int) ((context.getResources().getDimension(R.dimen.puzzle_list_item_padding_dp) + padding) * 2.0F);
		int minItemWidth = AppUtils.dpToPx(context, isTablet ? 130 : 120);
		screenWidth -= AppUtils.dpToPx(context, 10);
		int landscapeTabletSpan = ((totalItems > 8) ? 5 : 4);
		int landscapePhoneSpan = ((totalItems > 8) ? 5 : 4);
		int portraitTabletSpan = ((totalItems > 12) ? 4 : 3);
		int spanCount = (isLandscape) ? (isTablet) ? landscapeTabletSpan : landscapePhoneSpan : (isTablet) ? portraitTabletSpan : 2;
		int minSpanCount = (isLandscape) ? (isTablet) ? 5 : 4 : (isTablet) ? 3 : 2;
		// When there are fewer items than columns, the span drops to the item count, but never
		// below the minimum for this orientation and device type.
		if(spanCount > totalItems) spanCount = Math.max(totalItems, minSpanCount);
		// Determine the width of each item
		int itemWidth = Math.round((float) (screenWidth - (spanCount * padding)) / (float) spanCount);
		while(itemWidth < minItemWidth && spanCount > 2)
		{
			spanCount--;
			itemWidth = Math.round((float) (screenWidth - (spanCount * padding)) / (float) spanCount);
		}
		// Height follows from width through the mask aspect ratio, so every cell keeps the same
		// shape.
		int itemHeight = Math.round(itemWidth * aspectRatio);
		gridInfo[0] = spanCount;
		gridInfo[1] = itemWidth;
		gridInfo[2] = itemHeight;
		return gridInfo;
	}
	
	/**
	 * Tablets show 40 entries per page and other devices 20; paging, labels and page bounds all
	 * rely on this value.
	 */
	private int getPageSize()
	{
		boolean isLargeCategory = AppUtils.isTablet(PuzzleHistoryActivity_ND.this);
		return (isLargeCategory ? 40 : 20);
	}
	
	private void fadeToVisibility(final View view, final int visibility)
	{
		// Returns early if the view already has the target visibility, so a repeat call does not
		// replay the fade.
		if(view.getVisibility() == visibility) return;
		if(visibility == LinearLayout.VISIBLE)
		{
			// For fade-in, the view is made visible first so the alpha animation can be seen.
			view.setVisibility(visibility);
			AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setDuration(250);
			view.startAnimation(anim);
		}
		else
		{
			AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
			anim.setDuration(250);
			view.startAnimation(anim);
			anim.setAnimationListener(new AlphaAnimation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
				
				}
				
				@Override
				public void onAnimationEnd(Animation animation)
				{
					// For fade-out, the final visibility is set only when the animation ends, so
					// the view stays on screen while it fades.
					view.setVisibility(visibility);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation)
				{
				
				}
			});
		}
	}
	
	/**
	 * Returns the items at indexes page*pageSize up to but not including (page+1)*pageSize; page 1
	 * with size 20 gives indexes 20-39. A null or empty list, a negative page or a page past the
	 * end yields an empty list, and any exception also returns an empty list.
	 */
	private List paginate(List puzzleList, int page, int pageSize)
	{
		List filteredList = new ArrayList();
		try
		{
			if(puzzleList != null && puzzleList.size() > 0 && page >= 0)
			{
				int startCount = (page * pageSize);
				int endCount = ((page + 1) * pageSize);
				for(int i = 0; i < puzzleList.size(); i++)
				{
					if(i >= startCount && i < endCount)
					{
						filteredList.add((PuzzleItem) puzzleList.get(i));
					}
					// Stops scanning once the index passes the page end, so later items are never
					// visited.
					if(i > endCount) break;
				}
			}
		}
		catch(Exception ex)
		{
			filteredList.clear();
			AppUtils.logException(ex);
		}
		return filteredList;
	}
	
	private void setupHistoryList(List puzzleList, boolean showPagingUI)
	{
		// Builds the grid only once; later calls with an existing adapter do nothing, and page
		// changes go through refreshPuzzles instead.
		if(adapter == null)
		{
			Configuration config = getResources().getConfiguration();
			int orientation = config.orientation;
			boolean isLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);
			int[] screenSize = AppUtils.getScreenSize(PuzzleHistoryActivity_ND.this);
			int[] contentPanelSize = new int[]{contentPanel.getWidth(), contentPanel.getHeight()};
			int screenWidth = isLandscape ? screenSize[0] : screenSize[1];
			// Uses the laid-out panel width when it is known and falls back to the screen
			// dimension while the panel still reports 0.
			screenWidth = (contentPanelSize[0] != 0) ? contentPanelSize[0] : screenWidth;
			int[] gridInfo = calculateGridLayout(PuzzleHistoryActivity_ND.this, screenWidth, puzzleList.size());
			int spacing = AppUtils.dpToPx(PuzzleHistoryActivity_ND.this, 5);
			// Adds 5 dp below every cell; no horizontal spacing is added here.
			historyList.addItemDecoration(new RecyclerView.ItemDecoration()
			{
				@Override
				public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
				{
					outRect.bottom = spacing;
				}
			});
			int spanCount = gridInfo[0];
			int itemWidth = gridInfo[1];
			int itemHeight = gridInfo[2];
			layoutManager = new GridLayoutManager(PuzzleHistoryActivity_ND.this, spanCount, LinearLayoutManager.VERTICAL, false);
			historyList.setLayoutManager(layoutManager);
			historyList.setHasFixedSize(true);
			if(showPagingUI)
			{
				// In paged mode the adapter starts with page 0 only; otherwise it gets the whole
				// list.
				List filteredList = paginate(puzzleList, 0, getPageSize());
				adapter = new HistoryAdapter(filteredList, itemWidth, itemHeight, PuzzleHistoryActivity_ND.this, PuzzleHistoryActivity_ND.this);
			}
			else
			{
				adapter = new HistoryAdapter(puzzleList, itemWidth, itemHeight, PuzzleHistoryActivity_ND.this, PuzzleHistoryActivity_ND.this);
			}
			historyList.setAdapter(adapter);
		}
	}
	//endregion
	
	//region Action Methods
	private void loadHistory() {
		// If the repository is not ready, the screen closes at once.
		if (PuzzleRepository.isReady()) {
			List puzzleList = PuzzleRepository.getInstance().getPuzzleHistory();
			if (puzzleList != null && puzzleList.size() > 0) {
				try {
					showHistory(puzzleList);
					// Receive pending rewarded video rewards
					if (AdManager.isReady()) {
						AdManager.getInstance().setAdListener(PuzzleHistoryActivity_ND.this);
					}
					trackEvent("puzzle_history", "open_history");
				} catch (Exception ex) {
					ex.printStackTrace();
					// Any failure while building the list closes the screen instead of leaving a
					// half-built grid.
					onBackPressed();
				}
			} else {
				try {
					if (contentPanel == null) {
						contentPanel = (LinearLayout) findViewById(R.id.pnlContentHolder);
					}
					if (noHistoryLabel == null) {
						noHistoryLabel = (LabelView) findViewById(R.id.txtNoHistoryFound);
					}
					if (itemsCountLabel == null) {
						itemsCountLabel = (LabelView) findViewById(R.id.txtHistoryItemsCount);
					}
					if (showMoreButton == null) {
						showMoreButton = (CompositeButton) findViewById(R.id.btnShowMore);
					}
					// With no history, the grid, count label and show-more button are hidden and
					// only the no-history label is shown.
					showMoreButton.setVisibility(View.GONE);
					itemsCountLabel.setVisibility(View.GONE);
					contentPanel.setVisibility(View.GONE);
					noHistoryLabel.setVisibility(View.VISIBLE);
					super.hideLoadingOverlay(0);
				} catch (Exception ex) {
					ex.printStackTrace();
					onBackPressed();
				}
			}
		} else {
			onBackPressed();
		}
	}

	/**
	 * "COIN_REWARD" adds the coin total to the repository when it is positive. "PUZZLE_REWARD"
	 * sends the supplied intent to the game activity after 300 ms. Other values and null are
	 * ignored; value2 and value3 are not read here.
	 */
	private void handleRewardedVideoReward(String rewardFrom, Intent rewardIntent, int totalCoins, int value2, int value3) {
		if (rewardFrom != null && rewardFrom.equalsIgnoreCase("COIN_REWARD")) {
			AppUtils.logDebug("PuzzleHistoryActivity_ND", "processRewardedVideoReward -> COIN_REWARD");
			if (PuzzleRepository.isReady() && totalCoins > 0) {
				PuzzleRepository.getInstance().addCoins(totalCoins);
			}
		} else if (rewardFrom != null && rewardFrom.equalsIgnoreCase("PUZZLE_REWARD")) {
			if (rewardIntent != null) {
				AppUtils.logDebug("PuzzleHistoryActivity_ND", "processRewardedVideoReward -> PUZZLE_REWARD");
				rewardIntent.setClass(PuzzleHistoryActivity_ND.this, AppUtils.getGameActivityClass(PuzzleHistoryActivity_ND.this));
				startActivityDelayed(rewardIntent, 300);
			}
		}
	}

	/**
	 * The overlay covers the 300 ms wait, and it is hidden right after the page has changed.
	 */
	private void changePageDelayed(final int offset)
	{
		super.showLoadingOverlay(4);
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				changePage(offset);
				hideLoadingOverlay(0);
			}
		}, 300);
	}

	private void createNewGameLauncher() {
		if (newGameLauncher == null) {
			// The helper is delivered through onReady instead of being returned, so
			// newGameLauncher stays null until that callback has run.
			NewGameHelper.create(PuzzleHistoryActivity_ND.this, new NewGameHelper.Listener() {
								@Override
								public void onConfigurationSelected(Intent intent) {
									AppUtils.logInfo("PuzzleHistoryActivity_ND", "onConfigurationSelected");
									trackEvent("puzzle_history", "new_game_open");
									// An intent flagged "showInterstitial" goes first to the
									// interstitial activity after 150 ms; any other intent goes
									// straight to the game activity after 300 ms.
									if (intent.getBooleanExtra("showInterstitial", false)) {
										intent.setClass(PuzzleHistoryActivity_ND.this, TransientInterstitialActivity.class);
										startActivityDelayed(intent, 150);
									} else {
										intent.setClass(PuzzleHistoryActivity_ND.this, AppUtils.getGameActivityClass(PuzzleHistoryActivity_ND.this));
										startActivityDelayed(intent, 300);
									}
								}
								@Override
								public void onCancelled() {
								}
							}, getRootLayout(), new NewGameHelper.Callback() {
								@Override
								public void onReady(NewGameHelper helper) {
									newGameLauncher = helper;
								}
							});
		}
	}

	private void requestNewGame(PuzzleItem puzzleItem) {
		PuzzleConfig puzzleConfig = PuzzleConfig.fromPuzzleItem(puzzleItem, PuzzleHistoryActivity_ND.this);
		// A request is silently dropped if the helper is not ready yet or the item cannot be
		// turned into a puzzle config.
		if (newGameLauncher != null && puzzleConfig != null) {
			newGameLauncher.setPuzzleConfig(puzzleConfig);
			newGameLauncher.show();
			trackEvent("puzzle_history", "new_game_request");
		}
	}

	private void startActivityDelayed(final Intent intent, final long delay) {
		if (intent != null && handler != null) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// After launching, finishAffinity closes this activity together with the
					// activities below it in the task that share its affinity, so back from the
					// game does not return here.
					startActivity(intent);
					overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
					ActivityCompat.finishAffinity(PuzzleHistoryActivity_ND.this);
					newGameLauncher.setActive(false);
				}
			}, delay);
		}
	}

	private void shareScore(Uri imageUri, String message)
	{
		// Records the share time under two preference keys, both as epoch milliseconds.
		PrefsStore.getInstance(PuzzleHistoryActivity_ND.this).putString("last_score_share_time", String.valueOf(new Date().getTime()));
		PrefsStore.getInstance(PuzzleHistoryActivity_ND.this).putString("LastSharedTime", String.valueOf(new Date().getTime()));
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, message);
		intent.putExtra(Intent.EXTRA_STREAM, imageUri);
		// Grants the receiving app read access to the image Uri.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(
				Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		intent.setType("image/jpeg");
		try
		{
			startActivity(intent);
			trackEvent("puzzle_history", "share_score_open");
		}
		catch(Exception ex)
		{
			AppUtils.logException(ex);
		}
	}
	
	/**
	 * offset is +1 or -1. currentPage moves only if the target page has items, so pressing past
	 * either end leaves the page unchanged. The arrow buttons are still refreshed either way.
	 * Example: 45 items and page size 20 give lastPage ceil(2.25)-1 = 2.
	 */
	private void changePage(int offset)
	{
		try
		{
			if(puzzles != null && puzzles.size() > 0)
			{
				int pageSize = getPageSize();
				int total = puzzles.size();
				int lastPage = (int) Math.ceil((double) total / (double) pageSize) - 1;
				List filteredList = paginate(puzzles, (currentPage + offset), pageSize);
				if(filteredList != null && filteredList.size() > 0)
				{
					currentPage += offset;
					refreshPuzzles(filteredList);
					updateItemsCountLabel(true);
				}
				// Show/Hide Previous Button
				if(currentPage == 0) fadeToVisibility(previousPageButton, LinearLayout.GONE);
				else fadeToVisibility(previousPageButton, LinearLayout.VISIBLE);
				// Show/Hide Next Button
				if(currentPage >= lastPage) fadeToVisibility(nextPageButton, LinearLayout.GONE);
				else fadeToVisibility(nextPageButton, LinearLayout.VISIBLE);
				// ShowMore button should never be shown
				showMoreButton.setVisibility(LinearLayout.GONE);
			}
		}
		catch(Exception ex)
		{
			AppUtils.logException(ex);
		}
	}
	
	private void nextPage()
	{
		changePageDelayed(1);
	}
	
	private void previousPage()
	{
		changePageDelayed(-1);
	}
	
	private void refreshPuzzles(List pagePuzzles)
	{
		try
		{
			if(adapter != null && pagePuzzles.size() > 0)
			{
				// Detaching and reattaching the adapter makes the grid rebind from scratch with
				// the new page.
				historyList.setAdapter(null);
				adapter.setPuzzles(pagePuzzles);
				historyList.setAdapter(adapter);
			}
		}
		catch(Exception ex)
		{
			AppUtils.logException(ex);
		}
	}
	
	private void updateItemsCountLabel(boolean showPagingUI)
	{
		try
		{
			if(puzzles != null && puzzles.size() > 0)
			{
				int totalItems = puzzles.size();
				int pageSize = getPageSize();
				// Builds the range for the paged text: page 2 with size 20 and 45 items gives
				// XX=41, YY=60 clamped to 45, ZZ=45.
				int minCount = (currentPage * pageSize) + 1;
				int maxCount = ((currentPage + 1) * pageSize);
				maxCount = (maxCount >= totalItems) ? totalItems : maxCount;
				String pagingUITxt = getResources().getString(R.string.puzzle_history_count_paging).replace("XX", String.valueOf(minCount)).replace("YY", String.valueOf(maxCount)).replace("ZZ", String.valueOf(totalItems));
				// Without paging, the text is the single-item string for 1 entry and the
				// multiple-item string with XX replaced by the count otherwise.
				String displayTxt = (!showPagingUI) ? (totalItems == 1) ? getResources().getString(R.string.puzzle_history_single) : getResources().getString(R.string.puzzle_history_multiple).replace("XX", String.valueOf(totalItems)) : pagingUITxt;
				itemsCountLabel.setText(displayTxt);
				itemsCountLabel.startShimmer(1, 750, 50, ContextCompat.getColor(PuzzleHistoryActivity_ND.this, R.color.colorShimmer));
			}
		}
		catch(Exception ex)
		{
			AppUtils.logException(ex);
		}
	}

	private void trackEvent(String viewName, String buttonName)
	{
		// The button name goes under the "action" key and the view name becomes the logged event
		// name.
		Bundle args = new Bundle();
		args.putString("action", buttonName);
		AppUtils.logEvent(PuzzleHistoryActivity_ND.this, viewName, args);
	}

	// Helper method to create a badged image
	private Bitmap createBadgedBitmap(final Bitmap bitmap, int width, int height)
	{
		// Returns null if the bitmap cannot be created. If a later step throws, the partly drawn
		// bitmap is returned.
		Bitmap badgedBitmap = null;
		try
		{
			badgedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			float scaleWidth = ((float) width) / bitmap.getWidth();
			float scaleHeight = ((float) height) / bitmap.getHeight();
			Matrix matrix = new Matrix();
			// Scales the source to fill width x height exactly, so its aspect ratio is not kept.
			matrix.setScale(scaleWidth, scaleHeight, 0, 0);
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			Canvas canvas = new Canvas(badgedBitmap);
			canvas.setMatrix(matrix);
			canvas.drawBitmap(bitmap, 0, 0, paint);
			// The matrix is cleared so the badge is drawn at real pixel coordinates, not scaled.
			canvas.setMatrix(null);
			Bitmap badgeBmp = BitmapFactory.decodeResource(getResources(), R.drawable.water_mark_badge_smaller);
			// The badge is at most a tenth of the output width and keeps its own aspect ratio; for
			// width 1070 and a 200x80 badge this gives 107x42.
			int badgeMaxWidth = width / 10;
			int badgeWidth = Math.min(badgeMaxWidth, badgeBmp.getWidth());
			int badgeHeight = (badgeBmp.getHeight() * badgeWidth / badgeBmp.getWidth());
			badgeBmp = AppUtils.resizeBitmap(badgeBmp, badgeWidth, badgeHeight);
			// The badge sits at the bottom edge, with a quarter of its width as a right margin;
			// with the 107x42 badge this is x=937, y=678.
			canvas.drawBitmap(badgeBmp, (width - (badgeBmp.getWidth() * 5 / 4)), (height - badgeBmp.getHeight()), paint);
		}
		catch(Exception ex)
		{
			AppUtils.logException(ex);
		}
		return badgedBitmap;
	}
	
	private Bitmap createInfoBitmap(final Bitmap bitmap, int width, int height, int pieces, boolean isRotated, String sTime)
	{
		Bitmap infoBitmap = null;
		try
		{
			infoBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			float scaleWidth = ((float) width) / bitmap.getWidth();
			float scaleHeight = ((float) height) / bitmap.getHeight();
			Matrix matrix = new Matrix();
			matrix.setScale(scaleWidth, scaleHeight, 0, 0);
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			Canvas canvas = new Canvas(infoBitmap);
			canvas.setMatrix(matrix);
			canvas.drawBitmap(bitmap, 0, 0, paint);
			canvas.setMatrix(null);
			Bitmap waterMarkBmp = BitmapFactory.decodeResource(getResources(), R.drawable.water_mark_bar);
			// The watermark bar is drawn at the bottom at its natural size; the labels and values
			// below are laid over it.
			canvas.drawBitmap(waterMarkBmp, 0, (height - waterMarkBmp.getHeight()), paint);
			Paint textPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
			Typeface tfLabel = Typeface.createFromAsset(getAssets(), "fonts/FontTypeFace1.ttf");
			textPaint.setColor(ContextCompat.getColor(PuzzleHistoryActivity_ND.this, R.color.progressbar_color));
			textPaint.setTextSize(35);
			textPaint.setTypeface(tfLabel);
			// Text positions are fixed pixel offsets chosen for the 1070x720 output used by
			// saveScoreImage; other sizes would misplace them.
			canvas.drawText("Size: ", 10, (height - 60), textPaint);
			canvas.drawText("Rotating: ", 10, (height - 15), textPaint);
			canvas.drawText("Time: ", 420, (height - 35), textPaint);
			
			// Values use a second typeface and a gold color, drawn to the right of their labels on
			// the same baselines.
			Typeface tfContent = Typeface.createFromAsset(getAssets(), "fonts/FontTypeFace3.ttf");
			textPaint.setColor(ContextCompat.getColor(PuzzleHistoryActivity_ND.this, R.color.colorGold));
			textPaint.setTypeface(tfContent);
			textPaint.setTextSize(35);
			canvas.drawText(String.valueOf(pieces) + " Pieces", 95, (height - 60), textPaint);
			canvas.drawText(isRotated == true ? "YES" : "NO", 165, (height - 15), textPaint);
			canvas.drawText(sTime, 510, (height - 35), textPaint);
			
		}
		catch(Exception ex)
		{
			AppUtils.logException(ex);
		}
		return infoBitmap;
	}

	@Override
	public void onRewardedVideoPendingReward(String rewardFrom, Intent rewardIntent, int totalCoins, int value2, int value3) {
		AppUtils.logInfo("PuzzleHistoryActivity_ND", "onRewardedVideoPendingReward");
		handleRewardedVideoReward(rewardFrom, rewardIntent, totalCoins, value2, value3);
	}
//endregion
	
	private void prepareAndSaveImage(final boolean showInfo, final PuzzleItem puzzleItem, final String fileName, final ResultCallback callback)
	{
		try
		{
			// A progress dialog covers the lookup; it is hidden once the save thread starts or the
			// download fails.
			super.showProgressDialog();
			// Check if puzzle configuration is available
			final PuzzleConfig puzzleConfig = PuzzleConfig.fromPuzzleItem(puzzleItem, PuzzleHistoryActivity_ND.this);
			if(puzzleConfig != null)
			{
				// Check if the image is already available locally
				if(puzzleConfig.hasLocalImage(PuzzleHistoryActivity_ND.this))
				{
					String originalImagePath = puzzleConfig.getImagePath(PuzzleHistoryActivity_ND.this, true);
					saveScoreImage(showInfo, originalImagePath, puzzleItem, fileName, callback, false);
					hideProgressDialog();
				}
				else
				{
					loadProgressImage(puzzleConfig, new ResultCallback()
					{
						@Override
						public void onResult(Object object)
						{
							String croppedImagePath = (object != null && object instanceof String) ? String.valueOf(object) : "";
							if(croppedImagePath.length() > 0)
							{
								saveScoreImage(showInfo, croppedImagePath, puzzleItem, fileName, callback, true);
								hideProgressDialog();
							}
							else
							{
								hideProgressDialog();
								// On a failed download a message is shown, but the callback is not
								// called.
								showMessage(R.string.unable_to_access_progress_data_1);
							}
						}
					});
				}
			}
			else
			{
				// With no puzzle config, the caller is told of failure through a null result.
				if(callback != null)
				{
					callback.onResult(null);
				}
			}
		}
		catch(Exception ex)
		{
			AppUtils.logException(ex);
			if(callback != null)
			{
				callback.onResult(null);
			}
		}
	}

	private void loadProgressImage(final PuzzleConfig puzzleConfig, final ResultCallback callback)
	{
		try
		{
			// Cancels a running download before starting another, so at most one loader task feeds
			// a callback.
			if(loadTask != null && !loadTask.isCancelled()) loadTask.cancel(true);
			loadTask = new PuzzleLoaderTask(ImageLoader.with(PuzzleHistoryActivity_ND.this), 30, 0, true, new PuzzleLoaderTask.LoaderCallback()
			{
				@Override
				public void onProgress(PuzzleLoaderTask.LoaderResult loaderResult)
				{
				
				}
				
				@Override
				public void onComplete(PuzzleLoaderTask.LoaderResponse loaderResponse)
				{
					// Success means exactly one result; the path returned is the config's image
					// path, not a value taken from the response.
					if(loaderResponse.results.size() == 1)
					{
						if(callback != null)
						{
							String progressImage = puzzleConfig.getImagePath(PuzzleHistoryActivity_ND.this, true);
							callback.onResult(progressImage);
						}
					}
					else
					{
						if(callback != null)
						{
							callback.onResult(null);
						}
					}
				}
			});
			// The image is downloaded into the app download directory as "<config id>.jpg".
			PuzzleLoaderTask.LoaderParams params = new PuzzleLoaderTask.LoaderParams(PuzzleHistoryActivity_ND.this, puzzleConfig.getImageUrl(), AppUtils.getDownloadDirectory(PuzzleHistoryActivity_ND.this), puzzleConfig.getId() + ".jpg");
			loadTask.execute(params);
		}
		catch(Exception ex)
		{
			AppUtils.logException(ex);
			if(callback != null)
			{
				callback.onResult(null);
			}
		}
	}

	/**
	 * Turns seconds into zero-padded hours, minutes and seconds; 3725 gives "01:02:05". Hours are
	 * not wrapped at 24, so 90000 gives "25:00:00".
	 */
	private String formatDuration(long seconds)
	{
		long millis = (seconds * 1000);
		// Format Time String
		return String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millis), TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)), TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
	}

	private void saveScoreImage(final boolean showInfo, final String originalImagePath, final PuzzleItem puzzleItem, final String fileName, final ResultCallback callback, final boolean deleteOriginal)
	{
		try
		{
			// The flag is set before the thread starts and cleared at the end of run, whether the
			// save worked or failed.
			saving = true;
			// Puzzle details are read on the calling thread and captured as finals for the worker.
			final int pieces = puzzleItem.getPieceCount();
			final boolean isRotated = puzzleItem.isRotating();
			final String sTime = formatDuration(puzzleItem.getDuration());
			// Decoding, drawing and saving run off the main thread. The callback is called from
			// this worker thread.
			Thread thread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// Decode the puzzle image
						Bitmap bitmap = null;
						if(AppUtils.fileExists(PuzzleHistoryActivity_ND.this, originalImagePath))
						{
							try
							{
								// The decode size is limited by the same 1070x720 box used for the
								// output bitmap.
								int[] decodedSize = AppUtils.getScaledSize(PuzzleHistoryActivity_ND.this, originalImagePath, 1070, 720);
								bitmap = AppUtils.decodeBitmap(PuzzleHistoryActivity_ND.this, originalImagePath, decodedSize[0], Bitmap.Config.ARGB_8888);
							}
							catch(Exception ex)
							{
								bitmap = null;
								AppUtils.logException(ex);
							}
						}
						// Create badged image
						Uri shareImagePath = null;
						// A missing or undecodable file leaves shareImagePath null, so the
						// callback receives failure.
						if(bitmap != null)
						{
							// The score variant draws the info bar, the plain variant draws only
							// the badge; both render at 1070x720.
							Bitmap badgedBitmap = (showInfo ? createInfoBitmap(bitmap, 1070, 720, pieces, isRotated, sTime) : createBadgedBitmap(bitmap, 1070, 720));
							if(badgedBitmap != null)
							{
								shareImagePath = AppUtils.saveImageToGallery(PuzzleHistoryActivity_ND.this, badgedBitmap, fileName);
								// The composed bitmap is recycled after saving; if composing
								// failed, the decoded image is saved as it is.
								badgedBitmap.recycle();
							}
							else
							{
								shareImagePath = AppUtils.saveImageToGallery(PuzzleHistoryActivity_ND.this, bitmap, fileName);
							}
						}
						// Delete original image?
						if(deleteOriginal && AppUtils.fileExists(PuzzleHistoryActivity_ND.this, originalImagePath))
						{
							AppUtils.deleteFile(originalImagePath);
						}
						callback.onResult(shareImagePath);
					}
					catch(Exception ex)
					{
						AppUtils.logException(ex);
						if(callback != null)
						{
							callback.onResult(null);
						}
					}
					saving = false;
				}
			});
			thread.start();
		}
		catch(Exception ex)
		{
			AppUtils.logException(ex);
			if(callback != null)
			{
				callback.onResult(null);
			}
		}
	}
}
