/*
 * Pairs a zero-based page index with the mutable list of enrichments parsed for that page.
 */
package com.melvarex.viewer.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The enrichments of one document page.
 */
public class DocumentPage {
    public final int pageIndex;
    public final List<Enrichment> enrichments = new ArrayList<>();

    public DocumentPage(int pageIndex) {
        this.pageIndex = pageIndex;
    }
}
