/*
 * Hosts a vertical RecyclerView of table-of-contents rows together with a progress bar that takes
 * its place while loading. After inflation, initializeWidgets wires up the click listener, the
 * layout manager, the spacing decoration and an adapter built on a list owned by this view.
 * fillViewWithData later refills that same list in place and notifies the adapter. A tapped row's
 * position is passed to a callback held only through a weak reference.
 */
package com.melvarex.reader;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.EqualSpacingItemDecoration;
import com.tordarex.grimper.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ReaderTableOfContentsView extends FrameLayout {

	public interface ReaderTableOfContentsViewCallback {

		void onArticleClickedAtIndex(int articleIndex);
	}

	private RecyclerView recyclerView;
	/**
	 * This list instance is handed to the adapter once and is never replaced; fillViewWithData
	 * only clears it and adds to it.
	 */
	private List<ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter> readerTableOfContentsItemViewAdapter;

	private ProgressBar progressBar;

	/**
	 * The callback is held weakly, so this view does not keep its listener alive.
	 */
	private WeakReference<ReaderTableOfContentsViewCallback> readerTableOfContentsViewCallbackWeakReference;

	public ReaderTableOfContentsView(Context context) {
		super(context);
	}

	public ReaderTableOfContentsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ReaderTableOfContentsView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initializeWidgets();
	}

	private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {

		// The adapter position is passed on unchanged as the article index. Header rows count as
		// positions too.
		@Override
		public void onItemClick(View view, int position) {
			// If the callback has been collected or was never set, the tap is ignored.
			if (readerTableOfContentsViewCallbackWeakReference.get() != null)
				readerTableOfContentsViewCallbackWeakReference.get().onArticleClickedAtIndex(position);
		}

		@Override
		public void onItemLongClick(View view, int position) {}
	};

	/**
	 * Needs the inflated children recycler_view and progress_bar. The adapter is created before
	 * any data exists, so the list starts empty.
	 */
	private void initializeWidgets() {
		recyclerView = findViewById(R.id.recycler_view);

		RecyclerItemClickListener recyclerItemClickListener = new RecyclerItemClickListener(getContext(), onRecycledItemClickListener);
		recyclerView.addOnItemTouchListener(recyclerItemClickListener);

		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);

		recyclerView.addItemDecoration(new EqualSpacingItemDecoration(Utils.convertDpToPx(getContext(), 10), EqualSpacingItemDecoration.VERTICAL));

		progressBar = findViewById(R.id.progress_bar);

		readerTableOfContentsItemViewAdapter = new ArrayList<>();
		ReaderTableOfContentsAdapter readerTableOfContentsAdapter = new ReaderTableOfContentsAdapter(readerTableOfContentsItemViewAdapter);
		recyclerView.setAdapter(readerTableOfContentsAdapter);

		// Starts with an empty reference rather than null, so the click handler can call get()
		// before any callback is set.
		readerTableOfContentsViewCallbackWeakReference = new WeakReference<>(null);

		applyWindowInsetsHandling();
	}

	/**
	 * Only on API 35 and later, where apps are drawn edge-to-edge, are the system bar insets
	 * applied as padding. The insets are returned unconsumed so that child views still receive
	 * them.
	 */
	private void applyWindowInsetsHandling() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			ViewCompat.setOnApplyWindowInsetsListener(this, (view, insets) -> {
				ReaderTableOfContentsView.this.setPadding(insets.getInsets(WindowInsetsCompat.Type.systemBars()).left, insets.getInsets(WindowInsetsCompat.Type.systemBars()).top, insets.getInsets(WindowInsetsCompat.Type.systemBars()).right, insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom);
				return insets;
			});
		}
	}

	/**
	 * Replaces all rows with the given list in one step. Because the whole set changes, a full
	 * notifyDataSetChanged is used rather than per-item notifications.
	 */
	public void fillViewWithData(List<ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter> readerTableOfContentsItemViewAdapterList) {
		if (!readerTableOfContentsItemViewAdapter.isEmpty())
			readerTableOfContentsItemViewAdapter.clear();

		readerTableOfContentsItemViewAdapter.addAll(readerTableOfContentsItemViewAdapterList);
		recyclerView.getAdapter().notifyDataSetChanged();
	}

	public void setReaderTableOfContentsViewCallback(ReaderTableOfContentsViewCallback readerTableOfContentsViewCallback) {
		readerTableOfContentsViewCallbackWeakReference = new WeakReference<>(readerTableOfContentsViewCallback);
	}

	/**
	 * The progress bar and the list are always shown one at a time.
	 */
	public void setProgressVisible(boolean visible) {
		if (visible) {
			progressBar.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
		} else {
			progressBar.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
		}
	}
}
