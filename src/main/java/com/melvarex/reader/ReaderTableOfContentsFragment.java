/*
 * Opens the table of contents of one issue, whose content id is passed in the arguments. It
 * answers the base fragment's choice of an article page by moving the reader there and closing the
 * dialog that hosts this fragment.
 */
package com.melvarex.reader;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.melvarex.controllers.TableOfContentsFragment;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.controller.ReaderViewController;
import com.tordarex.grimper.R;

/**
 * Table of contents of the open issue; picking an article moves the reader to its page.
 */
public class ReaderTableOfContentsFragment extends TableOfContentsFragment {

    public static ReaderTableOfContentsFragment newInstance(String contentId) {
        ReaderTableOfContentsFragment fragment = new ReaderTableOfContentsFragment();
        Bundle arguments = new Bundle();
        arguments.putString(CONTENT_ID, contentId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected void onArticlePageChosen(int pageNumber) {
        int pageIndex = pageNumber;
        ReaderDataHolder readerDataHolder = ReaderDataHolder.getReaderDataHolder();
        // Document pages are flipped to reader indexes for right-to-left, like START_PAGE.
        if (readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT) {
            // Example: with 10 document pages, page 2 becomes reader index 7, and page 0 becomes
            // index 9.
            pageIndex = readerDataHolder.getDocumentPagesCount() - pageIndex - 1;
        }
        // The reader is looked up in the activity's fragment manager, not the dialog's. When it is
        // not found, the page move is skipped but the dialog still closes.
        ReaderViewController readerViewController = (ReaderViewController) requireActivity().getSupportFragmentManager().findFragmentById(R.id.reader_fragment_layout);
        if (readerViewController != null) {
            readerViewController.goToPage(pageIndex);
        }
        ((DialogFragment) requireParentFragment()).dismissAllowingStateLoss();
    }
}
