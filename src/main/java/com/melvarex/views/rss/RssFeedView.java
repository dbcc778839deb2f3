package com.melvarex.views.rss;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvarex.adapters.RssFeedListVerticalAdapter;
import com.melvarex.helpers.RssCellStyleHelper;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.EqualSpacingItemDecoration;
import com.tordarex.grimper.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Custom view used for an RSS Feed.
 */
public class RssFeedView extends SwipeRefreshLayout {
    private RecyclerView recyclerView;
    private List<RssFeedItemViewAdapter> rssFeedItemViewAdaptersList;

    private GridLayoutManager gridLayoutManager;
    private RssFeedListVerticalAdapter rssFeedListVerticalAdapter;

    private boolean endlessScrollActivated;

    private WeakReference<RssFeedViewCallback> rssFeedViewCallbackWeakReference;

    private final OnRefreshListener onRefreshListener = () -> {
        if (rssFeedViewCallbackWeakReference.get() != null) {
            rssFeedViewCallbackWeakReference.get().onListRefreshed();
        }
    };

    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View childView, int index) {
            if (rssFeedViewCallbackWeakReference.get() != null) {
                rssFeedViewCallbackWeakReference.get().onItemClickedAtIndex(index);
            }
        }

        @Override
        public void onItemLongClick(View childView, int index) {

        }
    };

    private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // No load-more request is made while the refresh spinner shows or when no callback is
            // set. The check runs on every scroll event, so the callback can be called repeatedly
            // while the last item stays on screen.
            if (endlessScrollActivated && !isRefreshing() && rssFeedViewCallbackWeakReference.get() != null) {
                int visibleItemCount = gridLayoutManager.getChildCount();
                int totalItemCount = gridLayoutManager.getItemCount();
                int firstVisibleItemPosition = gridLayoutManager.findFirstVisibleItemPosition();

                // Triggers once the last item is attached. For example, 10 children from position
                // 40 with 50 items gives 10 + 40 >= 50.
                if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount) {
                    rssFeedViewCallbackWeakReference.get().onScrollBottomReached();
                }
            }
        }
    };

    private final OnClickListener onCommentsClickListener = view -> {
        if (rssFeedViewCallbackWeakReference.get() != null) {
            // The index is the tag of the clicked view under R.string.view_tag_key, and must be
            // the text of an integer.
            rssFeedViewCallbackWeakReference.get().onCommentsClickedAtIndex(Integer.parseInt(view.getTag(R.string.view_tag_key).toString()));
        }
    };

    public RssFeedView(Context context) {
        super(context);
    }

    public RssFeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initView();
    }

    private void initView() {
        this.setBackgroundColor(Color.rgb(242, 242, 242));

        this.setOnRefreshListener(onRefreshListener);
        this.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.colorPrimary));

        recyclerView = findViewById(R.id.recycler_view);

        boolean deviceIsATablet = getResources().getBoolean(R.bool.deviceIsATablet);
        boolean deviceIsInPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        gridLayoutManager = setUpGridLayoutManager(deviceIsATablet, deviceIsInPortrait);
        recyclerView.setLayoutManager(gridLayoutManager);

        // Tablets in portrait get no spacing decoration. Every other device gets 10 dp equal
        // spacing.
        if (!deviceIsATablet || !deviceIsInPortrait) {
            recyclerView.addItemDecoration(new EqualSpacingItemDecoration(Utils.convertDpToPx(getContext(), 10), EqualSpacingItemDecoration.GRID));
        }

        RecyclerItemClickListener recyclerItemClickListener = new RecyclerItemClickListener(getContext(), onRecycledItemClickListener);
        recyclerView.addOnItemTouchListener(recyclerItemClickListener);
        recyclerView.addOnScrollListener(onScrollListener);

        rssFeedItemViewAdaptersList = new ArrayList<>();
        // The adapter shares this exact list instance. updateAdaptersWithData changes it in place,
        // so the field must never be reassigned.
        rssFeedListVerticalAdapter = new RssFeedListVerticalAdapter(rssFeedItemViewAdaptersList, onCommentsClickListener);
        recyclerView.setAdapter(rssFeedListVerticalAdapter);

        // Starts with an empty reference so the listeners only need to check get() before
        // setRssFeedViewCallback is called.
        rssFeedViewCallbackWeakReference = new WeakReference<>(null);
    }

    private GridLayoutManager setUpGridLayoutManager(boolean deviceIsATablet, boolean deviceIsInPortrait) {
        int spanCount = getResources().getInteger(R.integer.standard_number_of_columns);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), spanCount);
        // rssFeedListVerticalAdapter is assigned later in initView. The lookup only reads it when
        // spans are requested during layout, after the adapter has been set.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // view type 4 takes the full row
                if (rssFeedListVerticalAdapter.getItemViewType(position) == RssFeedListVerticalAdapter.VIEW_TYPE_LOADER) {
                    return spanCount;
                } else if (deviceIsATablet && deviceIsInPortrait) {
                    // On tablets in portrait, positions 0, 7, 14, ... take the full row. With 3
                    // columns, positions 1 to 6 fill two rows of three between them.
                    if (position % 7 == 0) {
                        return spanCount;
                    } else {
                        return 1;
                    }
                } else {
                    return 1;
                }
            }
        });

        return gridLayoutManager;
    }

    public void setRssFeedViewCallback(RssFeedViewCallback rssFeedViewCallback) {
        rssFeedViewCallbackWeakReference = new WeakReference<>(rssFeedViewCallback);
    }

    /**
     * Set whether reaching the bottom of the list asks the callback for more items.
     *
     * @param endlessScrollActivated is endlessly scrolling is activated
     */
    public void setEndlessScrollActivated(boolean endlessScrollActivated) {
        this.endlessScrollActivated = endlessScrollActivated;
    }

    /**
     * Add all rss item adapters to the list.
     * This method will automatically clear the list and notify the adapter.
     *
     * @param rssFeedItemViewAdapters rss item adapters
     * @param rssCellStyleHelper      cell style helper
     */
    public void updateAdaptersWithData(List<RssFeedItemViewAdapter> rssFeedItemViewAdapters, RssCellStyleHelper rssCellStyleHelper) {
        if (!rssFeedItemViewAdaptersList.isEmpty()) {
            rssFeedItemViewAdaptersList.clear();
        }

        rssFeedListVerticalAdapter.setRssCellStyleHelper(rssCellStyleHelper);
        // A null list throws here, after the old items have already been cleared.
        rssFeedItemViewAdaptersList.addAll(rssFeedItemViewAdapters);
        rssFeedListVerticalAdapter.notifyDataSetChanged();
    }

    /**
     * Checks if this RSS feed view is refreshing
     *
     * @return true if the layout is currently refreshing
     */
    public boolean isListRefreshing() {
        return this.isRefreshing();
    }

    /**
     * Set if this view is refreshing
     *
     * @param isRefreshing is the view refreshing
     */
    public void setListRefreshing(boolean isRefreshing) {
        this.setRefreshing(isRefreshing);
    }

    /**
     * Checks if the endless progress view is shown in this layout
     *
     * @return true if the endless progress view is shown
     */
    public boolean isListEndlessProgressShown() {
        return rssFeedListVerticalAdapter.isProgressViewShown();
    }

    /**
     * Show or hide the endless progress view on the RSS feed view.
     *
     * @param isShown is the endless progress should be shown.
     */
    public void setEndlessProgressShown(boolean isShown) {
        // The progress row sits at index size(), just past the last item.
        rssFeedListVerticalAdapter.setProgressViewShown(isShown);
        if (isShown) {
            if (!recyclerView.isComputingLayout()) {
                // Notifying the adapter while the list computes a layout would throw an exception.
                rssFeedListVerticalAdapter.notifyItemInserted(rssFeedItemViewAdaptersList.size());
            }
        } else {
            // Hiding removes the progress row from its index.
            rssFeedListVerticalAdapter.notifyItemRemoved(rssFeedItemViewAdaptersList.size());
        }
    }

    /**
     * An interface to capture events.
     */
    public interface RssFeedViewCallback {
        void onListRefreshed();

        void onScrollBottomReached();

        void onItemClickedAtIndex(int index);

        void onCommentsClickedAtIndex(int index);
    }

}
