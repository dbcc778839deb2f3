/*
 * Binds the header of the search details grid from a plain data object and forwards taps on its
 * read button to a callback. The button listener is wired in onFinishInflate and looks up the
 * callback on each tap, so the callback may be set before or after inflation.
 */
package com.melvarex.views.search;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordarex.grimper.R;

import java.lang.ref.WeakReference;

/**
 * Header of the search details grid: issue title, searched keywords, matching page count and a
 * button that opens the issue at its first matching page.
 */
public class SearchDetailsHeaderView extends LinearLayout {

    private TextView titleTextView;
    private TextView keywordsTextView;
    private TextView pageCountTextView;

    /**
     * Starts as a reference to null, so taps before any callback is set do nothing. Being weak, it
     * lets the callback's owner be collected; the owner must be kept alive elsewhere for taps to
     * be delivered.
     */
    private WeakReference<SearchDetailHeaderViewCallback> searchDetailHeaderViewCallbackWeakReference = new WeakReference<>(null);

    public SearchDetailsHeaderView(Context context) {
        super(context);
    }

    public SearchDetailsHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchDetailsHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        titleTextView = findViewById(R.id.title_text_view);
        keywordsTextView = findViewById(R.id.keywords_text_view);
        pageCountTextView = findViewById(R.id.page_count_text_view);
        findViewById(R.id.read_button).setOnClickListener(v -> {
            if (searchDetailHeaderViewCallbackWeakReference.get() != null) {
                searchDetailHeaderViewCallbackWeakReference.get().onReadButtonClicked();
            }
        });
    }

    public void setSearchDetailHeaderViewCallback(SearchDetailHeaderViewCallback searchDetailHeaderViewCallback) {
        searchDetailHeaderViewCallbackWeakReference = new WeakReference<>(searchDetailHeaderViewCallback);
    }

    /**
     * Needs inflation to be done. Null fields give empty text, and none of the three views is ever
     * hidden.
     */
    public void bindAdapterToView(SearchDetailsHeaderViewAdapter searchDetailsHeaderViewAdapter) {
        titleTextView.setText(searchDetailsHeaderViewAdapter.title);
        keywordsTextView.setText(searchDetailsHeaderViewAdapter.keywords);
        pageCountTextView.setText(searchDetailsHeaderViewAdapter.pageCount);
    }

    public static class SearchDetailsHeaderViewAdapter {
        public String title;
        public String keywords;
        /**
         * Already formatted text, shown as is rather than computed from a number.
         */
        public String pageCount;
    }

    public interface SearchDetailHeaderViewCallback {
        void onReadButtonClicked();
    }
}
