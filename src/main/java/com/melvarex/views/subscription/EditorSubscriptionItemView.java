/*
 * Binds one editor-account row from a data object whose viewType decides which fields are shown.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordarex.grimper.R;

/**
 * One row of the editor account: a rubric with its issue count, or a subscription period.
 */
public class EditorSubscriptionItemView extends LinearLayout {

    private TextView labelTextView;
    private TextView valueTextView;

    public EditorSubscriptionItemView(Context context) {
        super(context);
    }

    public EditorSubscriptionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        labelTextView = findViewById(R.id.editor_item_label_text_view);
        valueTextView = findViewById(R.id.editor_item_value_text_view);
    }

    public void fillViewWithData(EditorSubscriptionItemViewAdapter adapter) {
        // A PERIOD row shows only the period text; any other viewType, ISSUE_COUNT or null, shows
        // the rubric name with its issue count. The value's visibility is set in both branches, so
        // a recycled row that switches type is redrawn correctly.
        if (adapter.viewType == ViewType.PERIOD) {
            labelTextView.setText(adapter.period);
            valueTextView.setVisibility(View.GONE);
        } else {
            labelTextView.setText(adapter.rubricName);
            valueTextView.setText(adapter.issueCount);
            valueTextView.setVisibility(View.VISIBLE);
        }
    }

    public enum ViewType {
        ISSUE_COUNT, PERIOD
    }

    public static class EditorSubscriptionItemViewAdapter {
        public ViewType viewType;
        public String rubricName;
        /**
         * A String set as text as is; formatting is up to whoever builds the adapter.
         */
        public String issueCount;
        public String period;
    }
}
