package com.melvarex.reader;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.melvarex.helpers.IssueTableContentsHelper;
import com.melvarex.model.IssueTableOfContentsTheme;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.controller.ReaderViewController;
import com.tordarex.grimper.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen table of contents of the open issue; picking an article moves the reader to its
 * page.
 */
public class ReaderTableOfContentsFragment extends AppCompatDialogFragment {

    private static final String CONTENT_ID = "contentId";

    private ReaderTableOfContentsView tableOfContentsView;
    private final List<ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter> itemAdaptersList = new ArrayList<>();

    /**
     * Kept in a field: the view holds its callback weakly.
     */
    private final ReaderTableOfContentsView.ReaderTableOfContentsViewCallback tableOfContentsViewCallback = this::onArticleClickedAtIndex;

    public static ReaderTableOfContentsFragment newInstance(String contentId) {
        ReaderTableOfContentsFragment fragment = new ReaderTableOfContentsFragment();
        Bundle arguments = new Bundle();
        arguments.putString(CONTENT_ID, contentId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.FullScreenDialogTheme);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationSlide;
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        tableOfContentsView = (ReaderTableOfContentsView) inflater.inflate(R.layout.table_of_contents_layout, container, false);
        tableOfContentsView.setReaderTableOfContentsViewCallback(tableOfContentsViewCallback);
        return tableOfContentsView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tableOfContentsView.setProgressVisible(true);
        IssueTableContentsHelper.getIssueTableContentsHelper().loadTableOfContentsForContentId(requireArguments().getString(CONTENT_ID), data -> {
            if (!isAdded()) {
                return;
            }
            fillItemAdapters();
            tableOfContentsView.fillViewWithData(itemAdaptersList);
            tableOfContentsView.setProgressVisible(false);
        });
    }

    /**
     * The default theme gives no header row. Article pages are 1-based, row pages 0-based.
     */
    private void fillItemAdapters() {
        itemAdaptersList.clear();
        for (IssueTableOfContentsTheme theme : IssueTableContentsHelper.getIssueTableContentsHelper().getIssueTableOfContentsThemeList()) {
            if (!theme.isDefaultTheme()) {
                ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter headerAdapter = new ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter();
                headerAdapter.isHeader = true;
                headerAdapter.theme = theme.themeTitle;
                itemAdaptersList.add(headerAdapter);
            }
            for (IssueTableOfContentsTheme.ArticleEntry articleEntry : theme.getArticlesList()) {
                ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter itemAdapter = new ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter();
                itemAdapter.theme = theme.themeTitle;
                itemAdapter.title = articleEntry.title;
                itemAdapter.description = articleEntry.description;
                itemAdapter.pageNumber = Math.max(0, articleEntry.page - 1);
                itemAdaptersList.add(itemAdapter);
            }
        }
    }

    private void onArticleClickedAtIndex(int index) {
        if (index < 0 || index >= itemAdaptersList.size() || itemAdaptersList.get(index).isHeader) {
            return;
        }
        int pageIndex = itemAdaptersList.get(index).pageNumber;
        ReaderDataHolder readerDataHolder = ReaderDataHolder.getReaderDataHolder();
        // Document pages are flipped to reader indexes for right-to-left, like START_PAGE.
        if (readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT) {
            pageIndex = readerDataHolder.getDocumentPagesCount() - pageIndex - 1;
        }
        ReaderViewController readerViewController = (ReaderViewController) getParentFragmentManager().findFragmentById(R.id.reader_fragment_layout);
        if (readerViewController != null) {
            readerViewController.goToPage(pageIndex);
        }
        dismissAllowingStateLoss();
    }
}
