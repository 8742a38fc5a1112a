/*
 * Builds its views in code: a full-screen FrameLayout that starts hidden, holding a ScrollView
 * around a vertical panel of labels, each tagged with its GameAction. Any click hides the root,
 * including one on the backdrop. A tagged click goes first to the onItemClicked hook, then to the
 * hosting activity, which must implement GameActionListener. The public action methods carry out
 * the chosen actions when that listener calls back into them.
 */
package sf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;
import tek.games.net.jigsawpuzzle.ui.components.SpeechBubbleView;
import uf.ActionDialog;
import vf.GameAction;
import vf.GameActionListener;

/**
 * The play screen's main menu: home, share, rate, tutorial, exit. Its view covers the screen only
 * while the panel is open (a tap beside it closes it); the panel scrolls where the screen is too
 * low for it. Items report to the GameActionListener.
 */
public class MainMenuFragment extends Fragment implements View.OnClickListener {
    private FrameLayout root;
    private ScrollView scroller;
    private LinearLayout panel;
    private ActionDialog exitDialog;

    public static MainMenuFragment newInstance(int theme) {
        return withTheme(new MainMenuFragment(), theme);
    }

    /**
     * Generic, so a subclass gets its own type back; exit later reads the stored "theme" argument
     * through requireArguments.
     */
    static <T extends MainMenuFragment> T withTheme(T fragment, int theme) {
        Bundle args = new Bundle();
        args.putInt("theme", theme);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = new FrameLayout(inflater.getContext());
        root.setVisibility(View.GONE);
        root.setOnClickListener(this);
        panel = new LinearLayout(inflater.getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(0xF0263445);
        // The panel must exist first, because addItem adds to it and takes its context; a
        // subclass's addItems also runs here.
        addItems();
        scroller = new ScrollView(inflater.getContext());
        scroller.addView(panel);
        root.addView(scroller, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return root;
    }

    protected void addItems() {
        addItem(R.string.menu_home, GameAction.HOME, null);
        addItem(R.string.share, GameAction.SHARE, null);
        addItem(R.string.menu_rate, GameAction.RATE, null);
        addItem(R.string.menu_tutorial, GameAction.TUTORIAL, null);
        addItem(R.string.menu_exit, GameAction.EXIT, null);
    }

    /**
     * Adds an item: the given view, or a label when null.
     */
    protected TextView addItem(int textRes, GameAction action, TextView view) {
        // A supplied view, such as a CheckBox, gets the same styling, tag and click wiring as a
        // plain label; the tag is what marks it as a menu item.
        TextView item = view != null ? view : new TextView(panel.getContext());
        item.setText(textRes);
        item.setTextSize(18);
        item.setTextColor(ContextCompat.getColor(panel.getContext(), R.color.colorText));
        item.setPadding(30, 30, 60, 30);
        item.setTag(action);
        item.setOnClickListener(this);
        panel.addView(item);
        return item;
    }

    @Override
    public void onClick(View view) {
        // The root itself has no tag, so a backdrop click only closes the menu.
        root.setVisibility(View.GONE);
        if (view.getTag() != null) {
            // The hook runs before the activity hears of the action, so a subclass can store a
            // checkbox state first.
            onItemClicked((GameAction) view.getTag());
            ((GameActionListener) requireActivity()).onMenuAction((GameAction) view.getTag());
        }
    }

    protected void onItemClicked(GameAction action) {
    }

    /**
     * Opens the panel beside the anchor, from the anchor's top as far as the parent allows, or
     * closes it.
     */
    public void showMenu(View anchor) {
        View parent = (View) root.getParent();
        Rect box = SpeechBubbleView.locate(anchor, parent);
        panel.measure(0, 0);
        // An anchor in the right half puts the panel to its left, any other to its right; e.g. on
        // a 1080-wide parent, an anchor spanning 900..1000 has centre 950, so the panel ends at
        // 900.
        scroller.setX(box.centerX() > parent.getWidth() / 2 ? box.left - panel.getMeasuredWidth() : box.right);
        // The top is pulled up until the panel's bottom fits, but never above 0, so a panel taller
        // than the parent starts at the top.
        scroller.setY(Math.max(0, Math.min(box.top, parent.getHeight() - panel.getMeasuredHeight())));
        root.setVisibility(root.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    public void goHome() {
        Activity activity = requireActivity();
        activity.startActivity(new Intent(activity, PuzzleListActivity.class));
        activity.overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
        // The list screen starts first, then every activity of this task closes, so back from the
        // list does not return to the game.
        ActivityCompat.finishAffinity(activity);
    }

    public void share() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, getString(R.string.app_score_share_link));
        startActivity(Intent.createChooser(send, getString(R.string.share)));
    }

    /**
     * The store page in the store app, else on the web.
     */
    public void rate(boolean fromMenu) {
        String page = "details?id=" + requireActivity().getPackageName();
        try {
            // startActivity throws when no app handles the market scheme, which sends control to
            // the web page.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + page)));
        } catch (Exception ex) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/" + page)));
        }
    }

    /**
     * Leaves the game (every screen of the task), when confirm is set after a yes/no question.
     */
    public void exit(boolean backPressed, boolean confirm) {
        // Built once and reused; its listener dismisses it and ends the task only on the
        // "Positive" tag.
        if (exitDialog == null) {
            exitDialog = new ActionDialog(requireActivity(), requireArguments().getInt("theme"), new ActionDialog.ActionDialogListener() {
                @Override
                public void onActionSelected(String tag) {
                    exitDialog.dismiss();
                    if ("Positive".equals(tag)) ActivityCompat.finishAffinity(requireActivity());
                }

                @Override
                public void onCancelled() {
                }
            });
            exitDialog.setup(-1, -1, R.string.exit_question, R.string.yes_sure, R.drawable.ic_check_gold_48dp, R.string.cancel, R.drawable.ic_close_white_48dp, -1, -1);
        }
        if (confirm) exitDialog.show();
        else ActivityCompat.finishAffinity(requireActivity());
    }
}
