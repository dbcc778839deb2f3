/*
 * Loads an issue's table of contents through IssueTableContentsHelper and shows it in a
 * ReaderTableOfContentsView. onViewCreated shows progress and starts the load. Its callback
 * flattens the helper's theme list into itemAdaptersList, hands that list to the view and hides
 * progress. A click index from the view is resolved against the same list, so the view's row order
 * must match it; article rows then open the reader through ReadIssueAction at a start page, which
 * subclasses may handle differently by overriding onArticlePageChosen.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.actions.ReadIssueAction;
import com.melvarex.helpers.IssueTableContentsHelper;
import com.melvarex.model.IssueTableOfContentsTheme;
import com.melvarex.reader.ReaderTableOfContentsItemView;
import com.melvarex.reader.ReaderTableOfContentsView;
import com.tordarex.grimper.GenericMagDataHolder;
import com.tordarex.grimper.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Table of contents of an issue, shown from its details screen. Tapping an article opens the
 * reader at its page when the issue is on storage.
 */
public class TableOfContentsFragment extends Fragment {

    /**
     * Arguments key for the issue's content id, read back in onCreate.
     */
    protected static final String CONTENT_ID = "contentId";

    private String contentId;
    private ReaderTableOfContentsView tableOfContentsView;
    /**
     * Flat row list in display order, with headers and articles interleaved; click indexes refer
     * to positions in it.
     */
    private final List<ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter> itemAdaptersList = new ArrayList<>();

    /**
     * Kept in a field: the view holds its callback weakly.
     */
    private final ReaderTableOfContentsView.ReaderTableOfContentsViewCallback tableOfContentsViewCallback = this::onArticleClickedAtIndex;

    public static TableOfContentsFragment newInstance(String contentId) {
        TableOfContentsFragment tableOfContentsFragment = new TableOfContentsFragment();
        Bundle args = new Bundle();
        args.putString(CONTENT_ID, contentId);
        tableOfContentsFragment.setArguments(args);
        return tableOfContentsFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws when the fragment was built without arguments, as newInstance
        // always supplies them.
        contentId = requireArguments().getString(CONTENT_ID);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tableOfContentsView = (ReaderTableOfContentsView) inflater.inflate(R.layout.table_of_contents_layout, container, false);
        tableOfContentsView.setReaderTableOfContentsViewCallback(tableOfContentsViewCallback);
        return tableOfContentsView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tableOfContentsView.setProgressVisible(true);

        // The data argument is not used: once loading reports back, the rows are read from the
        // helper's theme list.
        IssueTableContentsHelper.getIssueTableContentsHelper().loadTableOfContentsForContentId(contentId, data -> {
            // The callback can arrive after the fragment is detached; then nothing is built and
            // the view is left untouched.
            if (!isAdded()) {
                return;
            }
            fillItemAdapters();
            tableOfContentsView.fillViewWithData(itemAdaptersList);
            tableOfContentsView.setProgressVisible(false);
        });
    }

    /**
     * Themes give header rows, except the default theme. Article pages are 1-based, the rows'
     * page numbers 0-based.
     */
    private void fillItemAdapters() {
        // Cleared first, so a second load does not duplicate rows.
        itemAdaptersList.clear();
        for (IssueTableOfContentsTheme theme : IssueTableContentsHelper.getIssueTableContentsHelper().getIssueTableOfContentsThemeList()) {
            if (!theme.isDefaultTheme()) {
                ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter headerAdapter = new ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter();
                // Header rows carry only a theme title, and clicks on them are ignored.
                headerAdapter.isHeader = true;
                headerAdapter.theme = theme.themeTitle;
                itemAdaptersList.add(headerAdapter);
            }

            for (IssueTableOfContentsTheme.ArticleEntry articleEntry : theme.getArticlesList()) {
                ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter itemAdapter = new ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter();
                itemAdapter.theme = theme.themeTitle;
                itemAdapter.title = articleEntry.title;
                itemAdapter.description = articleEntry.description;
                // Page 5 gives 4, and page 0 or a negative page gives 0, so the index never goes
                // below zero.
                itemAdapter.pageNumber = Math.max(0, articleEntry.page - 1);
                itemAdaptersList.add(itemAdapter);
            }
        }
    }

    private void onArticleClickedAtIndex(int index) {
        // With a header at 0 and articles at 1 to 3, index 0 (a header) or 4 (out of range) does
        // nothing, while index 2 opens that article's page.
        if (index < 0 || index >= itemAdaptersList.size() || itemAdaptersList.get(index).isHeader) {
            return;
        }

        onArticlePageChosen(itemAdaptersList.get(index).pageNumber);
    }

    /**
     * Opens the reader at that page (0-based).
     */
    protected void onArticlePageChosen(int pageNumber) {
        Bundle params = new Bundle();
        params.putInt("START_PAGE", pageNumber);
        // The issue is looked up by content id at click time, and the page goes in the extra
        // bundle.
        new ReadIssueAction(requireActivity()).execute(GenericMagDataHolder.getSharedInstance().getIssueByContentId(contentId), params);
    }
}
