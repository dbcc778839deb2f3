/*
 * Shows a title, a plus button and a horizontal RecyclerView of articles driven by
 * RssFeedListHorizontalAdapter. Each call to setFeedItemViewAdapterList installs a new adapter
 * over the given list. Cell clicks are wired when the recycler attaches and detaches its children,
 * not by the adapter, and they go, along with plus clicks, to a weakly held callback.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.RssFeedListHorizontalAdapter;
import com.melvarex.views.rss.RssFeedItemViewAdapter;
import com.tordarex.grimper.R;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Overview RSS module: title, plus button and horizontal list of articles
 */
public class RssFeedView extends LinearLayout {
    //UI references
    private TextView titleTextView;
    private RecyclerView recyclerView;

    /**
     * Empty at first, so clicks before a setter call are dropped.
     */
    private WeakReference<RssFeedViewCallback> rssFeedViewCallbackWeakReference = new WeakReference<>(null);

    //Listeners
    private final View.OnClickListener onItemClickListener = view -> {
        // One listener serves every cell. The position is read at click time, so reused cells
        // report their current position, and NO_POSITION, for example for a cell being removed,
        // drops the click.
        RssFeedViewCallback rssFeedViewCallback = rssFeedViewCallbackWeakReference.get();
        int position = recyclerView.getChildAdapterPosition(view);
        if (rssFeedViewCallback != null && position != RecyclerView.NO_POSITION) {
            rssFeedViewCallback.onItemClickedAtIndex(position);
        }
    };

    /**
     * Sets the listener whenever a cell attaches and clears it when the cell leaves, so only shown
     * cells hold it. Any click listener set on a cell elsewhere is replaced on attach.
     */
    private final RecyclerView.OnChildAttachStateChangeListener onChildAttachStateChangeListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(@NonNull View view) {
            view.setOnClickListener(onItemClickListener);
        }

        @Override
        public void onChildViewDetachedFromWindow(@NonNull View view) {
            view.setOnClickListener(null);
        }
    };

    //Constructor
    public RssFeedView(Context context) {
        super(context);
        initView();
    }

    public RssFeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public RssFeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Method used to inflate the view
     */
    private void initView() {
        setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.overview_rss_feed_layout, this, true);
        titleTextView = findViewById(R.id.title_text_view);
        recyclerView = findViewById(R.id.recycler_view);
        // Horizontal and not reversed, so index 0 sits at the start edge.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.addOnChildAttachStateChangeListener(onChildAttachStateChangeListener);

        findViewById(R.id.more_button).setOnClickListener(view -> {
            // Read at click time, so a callback set later still receives the click.
            RssFeedViewCallback rssFeedViewCallback = rssFeedViewCallbackWeakReference.get();
            if (rssFeedViewCallback != null) {
                rssFeedViewCallback.onPlusButtonClicked();
            }
        });
    }

    //Public interface
    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    public void setAccessibilityDescription(String accessibilityDescription) {
        setContentDescription(accessibilityDescription);
    }

    /**
     * The callback is held weakly: the owner must keep it
     */
    public void setRssFeedViewCallback(RssFeedViewCallback rssFeedViewCallback) {
        rssFeedViewCallbackWeakReference = new WeakReference<>(rssFeedViewCallback);
    }

    public void setFeedItemViewAdapterList(List<RssFeedItemViewAdapter> feedItemViewAdapterList) {
        // Installing a new adapter instead of updating the old one rebinds every cell from the new
        // list.
        recyclerView.setAdapter(new RssFeedListHorizontalAdapter(feedItemViewAdapterList));
    }

    //Utils
    /**
     * Interface used to give clicks to the owner
     */
    public interface RssFeedViewCallback {
        void onPlusButtonClicked();

        void onItemClickedAtIndex(int index);
    }
}
