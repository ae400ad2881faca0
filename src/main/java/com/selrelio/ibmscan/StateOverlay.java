/*
 * A full-size panel that stays hidden until working, done, error or errorRetry is called. Each of
 * these sets up the shared open and share pill buttons and then calls show, which fills in the
 * icon, headline and hint, makes the panel visible and brings it to the front. The same two
 * buttons serve every state. So each method that shows actions sets their text, listener and share
 * visibility itself, rather than relying on what an earlier state left behind. hide returns the
 * panel to GONE.
 */
package com.selrelio.ibmscan;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Loading / done / error state shown over the body: icon, headline,
 * hint and actions.
 */
public class StateOverlay extends FrameLayout {

    private final IconView icon;
    private final TextView title, hint, open, share;
    private final LinearLayout actionRow;

    public StateOverlay(Context c) {
        super(c);
        setBackgroundColor(0xF00D1116); // dark wash over the body
        // Being clickable makes the overlay consume taps, so the views underneath cannot be
        // touched while it is shown.
        setClickable(true);

        LinearLayout col = Ui.column(c);
        col.setGravity(Gravity.CENTER);
        col.setBackground(Ui.roundStroke(Ui.SURFACE, Ui.BORDER, 20, c));
        col.setPadding(dp(c, 24), dp(c, 26), dp(c, 24), dp(c, 24));

        icon = Ui.icon(c, IconView.SPINNER, 44, Ui.MUTED);
        col.addView(icon, new LinearLayout.LayoutParams(dp(c, 44), dp(c, 44)));

        title = Ui.text(c, "", 14, Ui.TEXT, true);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(c, 16), 0, dp(c, 8));
        col.addView(title);

        hint = Ui.text(c, "", 12, Ui.MUTED, false);
        hint.setGravity(Gravity.CENTER);
        col.addView(hint);

        actionRow = Ui.row(c);
        actionRow.setGravity(Gravity.CENTER);
        open = Ui.pill(c, c.getString(R.string.open_file), Ui.STYLE_PRIMARY);
        share = Ui.pill(c, c.getString(R.string.share), Ui.STYLE_QUIET);
        LinearLayout.LayoutParams pa = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pa.setMarginEnd(dp(c, 10));
        actionRow.addView(open, pa);
        actionRow.addView(share, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams ca = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ca.topMargin = dp(c, 20);
        col.addView(actionRow, ca);

        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        FrameLayout wrap = new FrameLayout(c);
        wrap.setPadding(dp(c, 26), dp(c, 26), dp(c, 26), dp(c, 26));
        wrap.addView(col, cp);
        addView(wrap, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setVisibility(GONE);
    }

    private static int dp(Context c, int v) {
        return Ui.dp(c, v);
    }

    public void working(String headline, String sub) {
        // Passes false for actions, so the loading state offers no buttons and stays up until
        // another state method or hide replaces it.
        show(IconView.SPINNER, headline, sub, false);
    }

    public void done(String headline, String sub, OnClickListener onOpen, OnClickListener onShare) {
        // Text and share visibility are reset here because error and errorRetry change them on the
        // same two buttons.
        open.setText(getContext().getString(R.string.open_file));
        open.setOnClickListener(onOpen);
        share.setText(getContext().getString(R.string.share));
        share.setVisibility(VISIBLE);
        share.setOnClickListener(onShare);
        show(IconView.CHECK, headline, sub, true);
    }

    public void error(String headline, String sub) {
        // The single action button simply dismisses the overlay through hide.
        error(headline, sub, getContext().getString(R.string.state_ok),
                new OnClickListener() { @Override public void onClick(View v) { hide(); } });
    }

    /** Error with a "Try again" that re-runs the action, plus dismiss. */
    public void errorRetry(String headline, String sub, OnClickListener retry) {
        open.setText(getContext().getString(R.string.state_retry));
        open.setOnClickListener(retry);
        // In this state the second pill dismisses and the first one retries.
        share.setText(getContext().getString(R.string.state_ok));
        share.setVisibility(VISIBLE);
        share.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { hide(); }
        });
        show(IconView.WARN, headline, sub, true);
    }

    public void error(String headline, String sub, String actionLabel, OnClickListener onAction) {
        open.setText(actionLabel);
        open.setOnClickListener(onAction);
        // With share hidden, the open button alone carries the caller's action.
        share.setVisibility(GONE);
        show(IconView.WARN, headline, sub, true);
    }

    public void hide() {
        setVisibility(GONE);
    }

    private void show(int iconType, String headline, String sub, boolean actions) {
        icon.setType(iconType);
        // WARN is tinted DANGER, CHECK is tinted PRIMARY, and any other type is tinted MUTED.
        icon.setColor(iconType == IconView.WARN ? Ui.DANGER
                : (iconType == IconView.CHECK ? Ui.PRIMARY : Ui.MUTED));
        title.setText(headline);
        hint.setText(sub == null ? "" : sub);
        // A null or empty sub hides the hint line, so no blank gap is left under the headline.
        hint.setVisibility(sub == null || sub.length() == 0 ? GONE : VISIBLE);
        actionRow.setVisibility(actions ? VISIBLE : GONE);
        setVisibility(VISIBLE);
        // Raising the overlay above its siblings keeps it on top even if other views were added
        // after it.
        bringToFront();
    }
}
