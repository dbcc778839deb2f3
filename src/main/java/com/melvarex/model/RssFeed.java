/*
 * Describes one RSS tab read from configuration JSON. The title is required, the feed URL list
 * decides whether the tab is nil, and the other keys set protection, a tag, the free-preview flag
 * and the phone cell layout. fillObjectFromJSON keeps the current value for each optional key that
 * is absent. parseToJSON writes the keys back, skipping a null tag name.
 */
package com.melvarex.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One tab of the RSS screen: its title (unique) and the feeds merged in it. new RssFeed() is nil,
 * with an empty URL list and no protection.
 */
public class RssFeed implements JSONParcelable, NullObject {
    private static final String TITLE = "title";
    private static final String FEED_URLS = "feedUrls";
    private static final String PROTECTION_ALGORITHM = "protectionAlgorithm";
    private static final String TAG_NAME = "tagName";
    private static final String ARTICLE_FREE_PREVIEW_AVAILABLE = "articleFreePreviewAvailable";
    private static final String CELL_ASPECT_FOR_PHONE = "cellAspectForPhone";
    private static final String DEFAULT_CELL_ASPECT = "b";

    private String title = "";
    private List<String> feedUrls = new ArrayList<>();
    private ProtectionAlgoType protectionAlgoType = ProtectionAlgoType.NONE;
    private String tagName;
    private boolean articleFreePreviewAvailable;
    private String rssCellAspectForPhone = DEFAULT_CELL_ASPECT;

    public RssFeed() { }

    public String getTitle() {
        return title;
    }

    public List<String> getFeedUrls() {
        return feedUrls;
    }

    public ProtectionAlgoType getProtectionAlgoType() {
        return protectionAlgoType;
    }

    public String getTagName() {
        return tagName;
    }

    public boolean isArticleFreePreviewAvailable() {
        return articleFreePreviewAvailable;
    }

    /**
     * "b" (big cells), "s" (small cells) or a pattern such as "1b2s".
     */
    public String getRssCellAspectForPhone() {
        return rssCellAspectForPhone;
    }

    @Override
    public boolean isNil() {
        // Nil depends only on the URL list: a tab with a title but no feed URLs is nil.
        return feedUrls.isEmpty();
    }

    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
        // getString throws when the title is absent, before any other field changes.
        title = jsonObject.getString(TITLE);
        // A missing or non-array feedUrls key keeps the current list, which for a new instance
        // stays empty and so nil.
        feedUrls = ModelJSONUtils.optStringList(jsonObject, FEED_URLS, feedUrls);
        // Only a present key calls parseName, and an explicit JSON null passes null to it.
        if (jsonObject.has(PROTECTION_ALGORITHM))
            protectionAlgoType = ProtectionAlgoType.parseName(ModelJSONUtils.optString(jsonObject, PROTECTION_ALGORITHM, null));
        tagName = ModelJSONUtils.optString(jsonObject, TAG_NAME, tagName);
        articleFreePreviewAvailable = jsonObject.optBoolean(ARTICLE_FREE_PREVIEW_AVAILABLE, articleFreePreviewAvailable);
        // An absent key keeps the current layout and an empty string resets it to "b", while a
        // value such as "1b2s" is kept as given.
        final String cellAspect = ModelJSONUtils.optString(jsonObject, CELL_ASPECT_FOR_PHONE, rssCellAspectForPhone);
        rssCellAspectForPhone = TextUtils.isEmpty(cellAspect) ? DEFAULT_CELL_ASPECT : cellAspect;
    }

    @Override
    public JSONObject parseToJSON() {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(TITLE, title);
            jsonObject.put(FEED_URLS, ModelJSONUtils.toJSONArray(feedUrls));
            // The protection type is written as its toString, which is what parseName receives on
            // the next read.
            ModelJSONUtils.putStringIfNotNull(jsonObject, PROTECTION_ALGORITHM, protectionAlgoType.toString());
            ModelJSONUtils.putStringIfNotNull(jsonObject, TAG_NAME, tagName);
            jsonObject.put(ARTICLE_FREE_PREVIEW_AVAILABLE, articleFreePreviewAvailable);
            jsonObject.put(CELL_ASPECT_FOR_PHONE, rssCellAspectForPhone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
