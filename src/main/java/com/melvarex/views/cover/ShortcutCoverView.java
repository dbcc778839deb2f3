/*
 * "See all" tile that can end a horizontal row of covers; onFinishInflate finds its label, and
 * fillViewWithData changes the label's text and color only for the fields the adapter sets.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tordarex.grimper.R;

/**
 * "See all" cell closing a horizontal row of covers. Root of shortcut_cover_layout.
 */
public class ShortcutCoverView extends FrameLayout {

    private TextView titleTextView;

    public ShortcutCoverView(Context context) {
        super(context);
    }

    public ShortcutCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShortcutCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleTextView = findViewById(R.id.shortcut_title_text_view);
    }

    /**
     * A null adapter (never set by the row's owner) keeps the default text.
     */
    public void fillViewWithData(ShortcutCoverViewAdapter shortcutCoverViewAdapter) {
        if (shortcutCoverViewAdapter == null) {
            return;
        }

        // Each field is applied only when set, so on a recycled view a null title or a -1 color
        // keeps what an earlier bind showed.
        if (shortcutCoverViewAdapter.title != null) {
            titleTextView.setText(shortcutCoverViewAdapter.title);
        }
        if (shortcutCoverViewAdapter.color != -1) {
            titleTextView.setTextColor(shortcutCoverViewAdapter.color);
        }
    }

    public static class ShortcutCoverViewAdapter {
        public String title;
        /**
         * -1 marks "no color" and leaves the label's text color as it is.
         */
        public int color = -1;
    }

    /**
     * Extends IssueViewHolder so it fits adapters typed on that class; its item view is a
     * ShortcutCoverView, not an IssueCoverView.
     */
    public static class ShortcutCoverViewHolder extends IssueCoverView.IssueViewHolder {

        public ShortcutCoverViewHolder(ShortcutCoverView shortcutCoverView) {
            super(shortcutCoverView);
        }
    }
}
