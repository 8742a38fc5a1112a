/*
 * Builds a dialog from plain views made in code: a translucent full-screen overlay holding a
 * centred vertical panel with a close button, icon, title, message, body and button row. show adds
 * the overlay to the root layout and dismiss removes it, and isShowing checks whether the overlay
 * has a parent, so the same instance can be shown again. setup fills the fixed parts from resource
 * ids and rebuilds the button row, and the other setters change single parts afterwards. Button
 * and close taps only report a tag and leave the dialog up; only a tap on the overlay outside the
 * panel dismisses it.
 */
package uf;

import android.app.Activity;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;

/**
 * A dialog over the screen's root layout: title, icon, message, a body for extra views and up to
 * three buttons whose tags, "Positive", "Negative" and "Cancel", reach onActionSelected. The close
 * button reports "Close"; a tap beside the panel cancels.
 */
public class ActionDialog {
    private final Context context;
    private final ViewGroup rootLayout;
    private final ActionDialogListener listener;
    private final FrameLayout overlay;
    private final LinearLayout panel;
    private final LinearLayout body;
    private final LinearLayout buttons;
    private final ImageView icon;
    private final TextView title;
    private final TextView message;
    private final TextView closeButton;

    public ActionDialog(Context context, ViewGroup rootLayout, ActionDialogListener listener) {
        this.context = context;
        this.rootLayout = rootLayout;
        this.listener = listener;
        // 16 dp of padding, also used as the margin subtracted from the screen width for the
        // panel.
        int pad = dp(16);
        overlay = new FrameLayout(context);
        overlay.setBackgroundColor(0x99000000);
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissed before the listener runs, so the listener already sees the dialog
                // closed.
                dismiss();
                if (ActionDialog.this.listener != null) ActionDialog.this.listener.onCancelled();
            }
        });
        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setBackgroundColor(0xFF263445);
        panel.setPadding(pad, pad, pad, pad);
        // Clickable so that taps inside the panel are consumed there and do not reach the
        // overlay's cancel handler.
        panel.setClickable(true);
        // The panel is at most 420 dp wide and never wider than the screen width minus the 16 dp
        // padding.
        overlay.addView(panel, new FrameLayout.LayoutParams(Math.min(dp(420), context.getResources().getDisplayMetrics().widthPixels - pad), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        closeButton = text("X", 18);
        // Hidden until setShowCloseButton(true) is called.
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                select("Close");
            }
        });
        panel.addView(closeButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f));
        ((LinearLayout.LayoutParams) closeButton.getLayoutParams()).gravity = Gravity.END;
        icon = new ImageView(context);
        panel.addView(icon, new LinearLayout.LayoutParams(dp(48), dp(48)));
        title = text("", 20);
        panel.addView(title);
        message = text("", 16);
        panel.addView(message);
        body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        panel.addView(body);
        buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER);
        panel.addView(buttons);
    }

    /**
     * Over the activity's content, styled by the dialog theme.
     */
    public ActionDialog(Context context, int theme, ActionDialogListener listener) {
        // The context must be an Activity, because it is cast to find the content view; the themed
        // wrapper only styles the views built here.
        this(new ContextThemeWrapper(context, theme), ((Activity) context).findViewById(android.R.id.content), listener);
    }

    private int dp(int value) {
        // Rounds dp to pixels: 16 dp at density 2.75 gives 44 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int sizeSp) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(0xFFFFFFFF);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, dp(4), 0, dp(4));
        return view;
    }

    private void select(String tag) {
        if (listener != null) listener.onActionSelected(tag);
    }

    /**
     * Resource ids; -1 leaves a part out.
     */
    public void setup(int titleRes, int iconRes, int messageRes, int positiveText, int positiveIcon, int negativeText, int negativeIcon, int cancelText, int cancelIcon) {
        // Each part is hidden for -1 and shown again otherwise, so setup can be called repeatedly
        // on the same dialog.
        title.setVisibility(titleRes == -1 ? View.GONE : View.VISIBLE);
        if (titleRes != -1) title.setText(titleRes);
        icon.setVisibility(iconRes == -1 ? View.GONE : View.VISIBLE);
        if (iconRes != -1) icon.setImageResource(iconRes);
        message.setVisibility(messageRes == -1 ? View.GONE : View.VISIBLE);
        if (messageRes != -1) message.setText(messageRes);
        // Clears the old buttons so that repeated setup calls never stack them.
        buttons.removeAllViews();
        addButton("Positive", positiveText, positiveIcon);
        addButton("Negative", negativeText, negativeIcon);
        addButton("Cancel", cancelText, cancelIcon);
    }

    private void addButton(final String tag, int textRes, int iconRes) {
        // With no text there is no button, and the icon id is ignored.
        if (textRes == -1) return;
        CompositeButton button = new CompositeButton(context, iconRes, context.getString(textRes));
        button.setTag(tag);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                select(tag);
            }
        });
        // Zero width with weight 1 splits the row evenly among the buttons present, so two buttons
        // take half each.
        buttons.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }

    /**
     * Where a subclass adds its own views, between the message and the buttons.
     */
    protected LinearLayout getBody() {
        return body;
    }

    public void setTitleText(String text) {
        title.setText(text);
        // Makes the title visible even if setup hid it with -1.
        title.setVisibility(View.VISIBLE);
    }

    public void setMessageText(String text) {
        message.setText(text);
        message.setVisibility(View.VISIBLE);
    }

    public void setShowCloseButton(boolean show) {
        closeButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void hideCloseButton() {
        setShowCloseButton(false);
    }

    public void hideIcon() {
        icon.setVisibility(View.GONE);
    }

    public boolean isShowing() {
        // Any parent counts as showing, so show does nothing while the overlay is attached.
        return overlay.getParent() != null;
    }

    public void show() {
        // Without a root layout, show does nothing.
        if (!isShowing() && rootLayout != null) rootLayout.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void dismiss() {
        // Removes the overlay from whatever parent holds it.
        if (isShowing()) ((ViewGroup) overlay.getParent()).removeView(overlay);
    }

    public interface ActionDialogListener {
        void onActionSelected(String tag);

        void onCancelled();
    }
}
