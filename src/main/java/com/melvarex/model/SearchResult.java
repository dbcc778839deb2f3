/*
 * Holds one search hit read from the search engine's JSON: the issue's content id, its matching
 * pages and a rank. compareTo uses only the rank, while equals and hashCode use only the content
 * id, so two hits on the same issue count as one in a HashSet.
 */
package com.melvarex.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One issue found by the content search engine, with the pages that matched. Results sort by
 * the server's rank.
 */
public class SearchResult implements JSONParcelable, Comparable<SearchResult> {
    private static final String CONTENT_ID = "contentId";
    private static final String PAGES = "pages";
    private static final String RANK = "rank";

    private String contentId;
    /**
     * 1-based page numbers.
     */
    private List<Integer> resultPageList = new ArrayList<>();
    /**
     * 0 until read; a missing rank key keeps it.
     */
    private int rank;

    public SearchResult() { }

    public String getContentId() {
        return contentId;
    }

    public List<Integer> getResultPageList() {
        return resultPageList;
    }

    public ArrayList<Integer> getPagesNumberList() {
        // Copies the pages into a new list, so callers can change it without touching this result,
        // unlike getResultPageList.
        return new ArrayList<>(resultPageList);
    }

    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
        // getString throws when the id is absent, before the pages or rank change.
        contentId = jsonObject.getString(CONTENT_ID);
        resultPageList = ModelJSONUtils.optIntegerList(jsonObject, PAGES, resultPageList);
        rank = jsonObject.optInt(RANK, rank);
    }

    @Override
    public JSONObject parseToJSON() {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(CONTENT_ID, contentId);
            jsonObject.put(PAGES, ModelJSONUtils.toJSONArray(resultPageList));
            jsonObject.put(RANK, rank);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public int compareTo(SearchResult other) {
        // Ascending, so rank 1 sorts before rank 3. Integer.compare avoids the overflow a
        // subtraction could hit.
        return Integer.compare(rank, other.rank);
    }

    /**
     * Results compare by contentId only.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        return TextUtils.equals(contentId, ((SearchResult) obj).contentId);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which matches equals, where two null ids are equal.
        return contentId == null ? 0 : contentId.hashCode();
    }
}
