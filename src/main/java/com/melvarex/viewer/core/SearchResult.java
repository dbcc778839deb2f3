package com.melvarex.viewer.core;

import android.graphics.RectF;

/**
 * Matches of a text search on one page or spread index, in page points of that index.
 */
public class SearchResult {
    private final int pageNumber;
    private final RectF[] searchBoxes;

    public SearchResult(int pageNumber, RectF[] searchBoxes) {
        this.pageNumber = pageNumber;
        this.searchBoxes = searchBoxes;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public RectF[] getSearchBoxes() {
        return searchBoxes;
    }
}
