/*
 * Walks the Pages array of the publication JSON and builds one DocumentPage for each usable entry.
 * Each page is handed to the shared ReaderDataHolder at its zero-based index. Every enrichment is
 * built and filled from its own object, and broken entries are skipped one by one, so the rest of
 * the page survives them.
 */
package com.melvarex.viewer.utils;

import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.model.DocumentPage;
import com.melvarex.viewer.model.Enrichment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads published_v1.json: {"Pages":[{"Page":1,"Enrichments":[...]}]}, pages 1-based, into the
 * DocumentPages of the reader data holder.
 */
public final class EnrichmentJSONParser {

    private EnrichmentJSONParser() {
    }

    public static void parseJson(JSONObject json) throws JSONException {
        JSONArray pages = json.optJSONArray("Pages");
        // A missing Pages key, or one that is not an array, leaves the holder unchanged.
        if (pages == null) {
            return;
        }
        ReaderDataHolder readerDataHolder = ReaderDataHolder.getReaderDataHolder();
        for (int i = 0; i < pages.length(); i++) {
            JSONObject pageObject = pages.optJSONObject(i);
            // A missing Page reads as 0 and is dropped, as are negative numbers, since JSON pages
            // count from 1.
            if (pageObject == null || pageObject.optInt("Page") < 1) {
                continue;
            }
            // Example: "Page": 3 is stored at index 2.
            int pageIndex = pageObject.optInt("Page") - 1;
            DocumentPage documentPage = new DocumentPage(pageIndex);
            JSONArray enrichments = pageObject.optJSONArray("Enrichments");
            if (enrichments != null) {
                for (int j = 0; j < enrichments.length(); j++) {
                    JSONObject enrichmentObject = enrichments.optJSONObject(j);
                    // An enrichment without "Type" cannot be built and is skipped alone.
                    if (enrichmentObject == null || !enrichmentObject.has("Type")) {
                        continue;
                    }
                    // A RuntimeException while filling one enrichment drops only that enrichment;
                    // the page is still stored with the others.
                    try {
                        Enrichment enrichment = new Enrichment();
                        enrichment.fillObjectFromJSON(enrichmentObject);
                        documentPage.enrichments.add(enrichment);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
            // A page without an Enrichments array is still stored, with an empty list. Repeated
            // Page numbers each call this again with the same index.
            readerDataHolder.addDocumentPageAtIndex(documentPage, pageIndex);
        }
    }
}
