/*
 * Shows the account of a signed-in editor subscriber. Once the view is inflated from XML it finds
 * its text views and item container, and fillViewWithData copies an adapter's fields into them,
 * inflating one EditorSubscriptionItemView for each item adapter. Clicks on the logout button go
 * to the callback set through setEditorSubscriptionLogoutViewCallback. The child fields are only
 * assigned in onFinishInflate, so the view must come from a layout before any data is filled.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordarex.grimper.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Account view of a connected editor subscriber: account name, summary, one row per rubric or
 * period, and the logout button.
 */
public class EditorSubscriptionLogoutView extends LinearLayout {

    private TextView accountNameTextView;
    private TextView titleTextView;
    private TextView descriptionTextView;
    private LinearLayout itemsLayout;

    /**
     * Null until a callback is set. It is read on each click, so clicks that arrive before one is
     * set are dropped.
     */
    private EditorSubscriptionLogoutViewCallback editorSubscriptionLogoutViewCallback;

    public EditorSubscriptionLogoutView(Context context) {
        super(context);
    }

    public EditorSubscriptionLogoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        accountNameTextView = findViewById(R.id.editor_account_name_text_view);
        titleTextView = findViewById(R.id.editor_account_title_text_view);
        descriptionTextView = findViewById(R.id.editor_account_description_text_view);
        itemsLayout = findViewById(R.id.editor_account_items_layout);
        Button logoutButton = findViewById(R.id.editor_logout_button);
        logoutButton.setOnClickListener(v -> {
            if (editorSubscriptionLogoutViewCallback != null) {
                editorSubscriptionLogoutViewCallback.onLogoutButtonClicked();
            }
        });
    }

    public void setEditorSubscriptionLogoutViewCallback(EditorSubscriptionLogoutViewCallback editorSubscriptionLogoutViewCallback) {
        this.editorSubscriptionLogoutViewCallback = editorSubscriptionLogoutViewCallback;
    }

    public void fillViewWithData(EditorSubscriptionLogoutViewAdapter adapter) {
        accountNameTextView.setText(adapter.accountName);
        titleTextView.setText(adapter.title);
        descriptionTextView.setText(adapter.description);

        // Removes the rows from the previous fill, so a second call replaces the list rather than
        // adding to it. An empty item list leaves the container empty.
        itemsLayout.removeAllViews();
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        for (EditorSubscriptionItemView.EditorSubscriptionItemViewAdapter itemViewAdapter : adapter.editorSubscriptionItemViewAdapterList) {
            // Passing the container as parent with attachToRoot false gives the row the layout
            // params of itemsLayout without attaching it; addView below attaches it. The cast
            // requires the root of editor_subscription_item_layout to be an
            // EditorSubscriptionItemView.
            EditorSubscriptionItemView itemView = (EditorSubscriptionItemView) layoutInflater.inflate(R.layout.editor_subscription_item_layout, itemsLayout, false);
            itemView.fillViewWithData(itemViewAdapter);
            itemsLayout.addView(itemView);
        }
    }

    /**
     * A plain data holder filled by the caller before fillViewWithData. The item list is final and
     * starts empty, so callers add to it and cannot replace it.
     */
    public static class EditorSubscriptionLogoutViewAdapter {
        public String accountName;
        public String title;
        public CharSequence description;
        public final List<EditorSubscriptionItemView.EditorSubscriptionItemViewAdapter> editorSubscriptionItemViewAdapterList = new ArrayList<>();
    }

    public interface EditorSubscriptionLogoutViewCallback {
        void onLogoutButtonClicked();
    }
}
