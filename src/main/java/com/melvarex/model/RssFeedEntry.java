/*
 * Parses an RSS module of the overview screen, which OverviewEntry.createFromJSON creates for type
 * RSS. It reads the title, one or more feed URLs, protection, tag, the free-preview flag and the
 * layout flag. parseToJSON writes the "type" key itself, so its output can go back through
 * createFromJSON.
 */
package com.melvarex.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Overview module showing the latest items of an RSS feed. title matches the RssFeed tab of the
 * same feed.
 */
public class RssFeedEntry extends OverviewEntry implements JSONParcelable {
    private static final String TITLE = "title";
    private static final String FEED_URL = "feedUrl";
    private static final String PROTECTION_ALGORITHM = "protectionAlgorithm";
    private static final String TAG_NAME = "tagName";
    private static final String ARTICLE_FREE_PREVIEW_AVAILABLE = "articleFreePreviewAvailable";

    public List<String> feedUrls = new ArrayList<>();
    public ProtectionAlgoType protectionAlgoType = ProtectionAlgoType.NONE;
    public String tagName;
    public boolean articleFreePreviewAvailable;
    /**
     * Shown as a vertical list on the overview instead of a horizontal strip.
     */
    public boolean isVertical;

    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) {
        title = ModelJSONUtils.optString(jsonObject, TITLE, title);
        // A "feedUrl" array is read here; a non-array value leaves the fallback, which the next
        // step handles.
        feedUrls = ModelJSONUtils.optStringList(jsonObject, FEED_URL, feedUrls);
        // A single URL may come as a plain string.
        if (jsonObject.optJSONArray(FEED_URL) == null && jsonObject.has(FEED_URL) && !jsonObject.isNull(FEED_URL)) {
            // A string value gives a one-item list, replacing any earlier URLs. A JSON null skips
            // this step and keeps the list.
            feedUrls = new ArrayList<>();
            feedUrls.add(jsonObject.optString(FEED_URL));
        }
        // Only a present key calls parseName, and a JSON null value passes null to it.
        if (jsonObject.has(PROTECTION_ALGORITHM))
            protectionAlgoType = ProtectionAlgoType.parseName(ModelJSONUtils.optString(jsonObject, PROTECTION_ALGORITHM, null));
        tagName = ModelJSONUtils.optString(jsonObject, TAG_NAME, tagName);
        articleFreePreviewAvailable = jsonObject.optBoolean(ARTICLE_FREE_PREVIEW_AVAILABLE, articleFreePreviewAvailable);
        isVertical = jsonObject.optBoolean("vertical", isVertical);
    }

    @Override
    public JSONObject parseToJSON() {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", TYPE_RSS);
            ModelJSONUtils.putStringIfNotNull(jsonObject, TITLE, title);
            // URLs are always written as an array, even a single one, so the plain-string form
            // never comes back from here.
            jsonObject.put(FEED_URL, ModelJSONUtils.toJSONArray(feedUrls));
            ModelJSONUtils.putStringIfNotNull(jsonObject, PROTECTION_ALGORITHM, protectionAlgoType.toString());
            ModelJSONUtils.putStringIfNotNull(jsonObject, TAG_NAME, tagName);
            jsonObject.put(ARTICLE_FREE_PREVIEW_AVAILABLE, articleFreePreviewAvailable);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
