/*
 * Shows one table-of-contents row in a RecyclerView, either as a theme header or as an entry with
 * title, description and page number. fillViewWithData stores the row's data and toggles which
 * child TextViews are shown. onMeasure and onLayout then read that stored data to size and place
 * the children by hand, so fillViewWithData must run before the view is measured. The children are
 * found by id in onFinishInflate, so the view has to be inflated from a layout that contains those
 * ids.
 */
package com.melvarex.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.utils.Utils;
import com.tordarex.grimper.R;

public class ReaderTableOfContentsItemView extends ViewGroup {

	private TextView themeTextView;
	private TextView titleTextView;
	private TextView pageNumberTextView;
	private TextView descriptionTextView;

	private ReaderTableOfContentsItemViewAdapter readerTableOfContentsItemViewAdapter;

	/**
	 * Wraps one item view for the RecyclerView adapter. The constructor only accepts
	 * ReaderTableOfContentsItemView, so the cast in getReaderTableOfContentsItemView always
	 * matches itemView.
	 */
	public static class ReaderTableOfContentsItemViewHolder extends RecyclerView.ViewHolder {

		public ReaderTableOfContentsItemViewHolder(ReaderTableOfContentsItemView v) {
			super(v);
		}

		public ReaderTableOfContentsItemView getReaderTableOfContentsItemView() {
			return (ReaderTableOfContentsItemView) itemView;
		}
	}

	public ReaderTableOfContentsItemView(Context context) {
		super(context);
	}

	public ReaderTableOfContentsItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ReaderTableOfContentsItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		themeTextView = findViewById(R.id.theme_text_view);
		titleTextView = findViewById(R.id.title_text_view);
		descriptionTextView = findViewById(R.id.description_text_view);
		pageNumberTextView = findViewById(R.id.page_number_text_view);
	}

	/**
	 * Keeps the item so that onMeasure and onLayout can branch on isHeader and check the text
	 * fields.
	 */
	public void fillViewWithData(ReaderTableOfContentsItemViewAdapter readerTableOfContentsItemViewAdapter) {
		this.readerTableOfContentsItemViewAdapter = readerTableOfContentsItemViewAdapter;

		// Every child's visibility is set on both branches because a recycled view can switch
		// between header and entry, and stale visibilities would otherwise remain.
		if (readerTableOfContentsItemViewAdapter.isHeader) {
			themeTextView.setVisibility(View.VISIBLE);
			titleTextView.setVisibility(View.GONE);
			descriptionTextView.setVisibility(View.GONE);
			pageNumberTextView.setVisibility(View.GONE);

			themeTextView.setText(readerTableOfContentsItemViewAdapter.theme);

			setBackgroundResource(android.R.color.transparent);
		} else {
			themeTextView.setVisibility(View.GONE);
			titleTextView.setVisibility(View.VISIBLE);
			descriptionTextView.setVisibility(View.VISIBLE);
			pageNumberTextView.setVisibility(View.VISIBLE);

			titleTextView.setText(readerTableOfContentsItemViewAdapter.title);
			descriptionTextView.setText(readerTableOfContentsItemViewAdapter.description);
			// pageNumber is zero-based, so it is shown plus one: a stored 0 appears as 1 through
			// the page_number format string.
			pageNumberTextView.setText(String.format(getContext().getString(R.string.page_number), readerTableOfContentsItemViewAdapter.pageNumber + 1));

			// The tag keeps the zero-based page number, not the displayed one.
			setTag(R.string.view_tag_key, readerTableOfContentsItemViewAdapter.pageNumber);

			setBackgroundResource(R.color.panels_color);
		}
	}

	/**
	 * Total height is the measured children plus fixed dp gaps. Example at 2 px per dp (15dp =
	 * 30px): title 40px, description 60px and page number 20px give 40+30+60+30+20+30, plus the
	 * final 30, for 240px. Width always takes the size from the parent's spec.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = 0;

		if (readerTableOfContentsItemViewAdapter.isHeader) {
			themeTextView.measure(
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), // Width is unspecified
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)  // Height is unspecified
			);
			height = themeTextView.getMeasuredHeight();

			height += Utils.convertDpToPx(getContext(), 30);
		} else {
			if (!Utils.isEmptyString(readerTableOfContentsItemViewAdapter.title)) {
				titleTextView.measure(
						MeasureSpec.makeMeasureSpec(width * 95 / 100,
								MeasureSpec.AT_MOST),                    // Width is limited to 95% of the container
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED) // Height is unspecified
				);

				height = titleTextView.getMeasuredHeight();

				height += Utils.convertDpToPx(getContext(), 15);
			}

			if (!Utils.isEmptyString(readerTableOfContentsItemViewAdapter.description)) {
				descriptionTextView.measure(
						MeasureSpec.makeMeasureSpec(width * 95 / 100,
								MeasureSpec.AT_MOST),                    // Width is limited to 95% of the container
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED) // Height is unspecified
				);

				height += descriptionTextView.getMeasuredHeight();

				height += Utils.convertDpToPx(getContext(), 15);
			}

			// A pageNumber of -1 or less leaves the page number unmeasured and adds no height for
			// it.
			if (readerTableOfContentsItemViewAdapter.pageNumber > -1) {
				pageNumberTextView.measure(
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), // Width is unspecified
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)  // Height is unspecified
				);

				int pageNumberTextViewHeight = pageNumberTextView.getMeasuredHeight();

				pageNumberTextViewHeight += Utils.convertDpToPx(getContext(), 15);

				height += pageNumberTextViewHeight;
			}
		}

		// Both row types get this bottom gap, including rows where every text field is empty.
		height += Utils.convertDpToPx(getContext(), 15);

		// Report the computed size of this item
		setMeasuredDimension(
				MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
		);
	}

	/**
	 * Children are placed using the sizes measured in onMeasure. The left margin centres the 95%
	 * text width: a 1000px row gives 1000*5/100/2 = 25px.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int componentWidth = r - l;
		int componentHeight = b - t;

		// Half of the 5% left over by the 95% text width
		int marginXPx = componentWidth * 5 / 100 / 2;

		if (readerTableOfContentsItemViewAdapter.isHeader) {
			int yPadding = Utils.convertDpToPx(getContext(), 30);
			themeTextView.layout(marginXPx, yPadding, marginXPx + themeTextView.getMeasuredWidth(), yPadding + themeTextView.getMeasuredHeight());
		} else {
			int yPadding = Utils.convertDpToPx(getContext(), 15);
			titleTextView.layout(marginXPx, yPadding, marginXPx + titleTextView.getMeasuredWidth(), yPadding + titleTextView.getMeasuredHeight());

			// The description starts 15dp below the title's bottom edge, so it follows whatever
			// height the title was measured at.
			yPadding = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
			descriptionTextView.layout(marginXPx, yPadding, marginXPx + descriptionTextView.getMeasuredWidth(), yPadding + descriptionTextView.getMeasuredHeight());

			// The page number is anchored to the bottom-right corner, inset by the side margin and
			// by 15dp from the bottom.
			int finalWidth = componentWidth - marginXPx;
			int finalHeight = componentHeight - Utils.convertDpToPx(getContext(), 15);
			pageNumberTextView.layout(finalWidth - pageNumberTextView.getMeasuredWidth(), finalHeight - pageNumberTextView.getMeasuredHeight(), finalWidth, finalHeight);
		}
	}

	/**
	 * A plain data holder for one row. Its public fields are read directly by fillViewWithData,
	 * onMeasure and onLayout.
	 */
	public static class ReaderTableOfContentsItemViewAdapter {

		public boolean isHeader;
		public String theme;
		public String title;
		public String description;
		public int pageNumber;
	}
}
