/*
 * Describes one overview row of covers from a category: its id, title, icon, colours, title font,
 * the content ids to show, the tags that filter it and an issue count. fillObjectFromJSON reads
 * each key with the current field as the fallback and derives issueCount last, from the ids it has
 * just read. parseToJSON writes a type tag plus every field except selectedTags, with the two
 * colours going through ModelJSONUtils.putColor.
 */
package com.melvarex.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Overview module showing a row of covers of one category. Colours are -1 when none is given.
 */
public class CategoryPreviewEntry extends OverviewEntry implements JSONParcelable {
    private static final String CATEGORY_ID = "categoryId";
    private static final String TITLE = "title";
    private static final String ICON_URL = "iconURL";
    private static final String COLOR = "color";
    private static final String BACKGROUND_COLOR = "moduleBackgroundColor";
    private static final String TITLE_FONT = "moduleTitleFont";
    private static final String ISSUE_COUNT = "issueCount";
    private static final String CONTENT_IDS = "contentIds";

    /**
     * Id of the category shown.
     */
    public String identifier;
    public String iconUrl;
    public int color = ModelJSONUtils.NO_COLOR;
    public int backgroundColor = ModelJSONUtils.NO_COLOR;
    /**
     * Font file name under assets/fonts.
     */
    public String titleFontName;
    public int issueCount;
    /**
     * The getter returns this live list, so a caller that modifies it changes this entry and its
     * JSON output.
     */
    private List<String> displayedContentIds = new ArrayList<>();
    /**
     * Tags the row is filtered by (AppParameters.TAG_MODE), empty for none.
     */
    public List<String> selectedTags = new ArrayList<>();

    public List<String> getDisplayedContentIds() {
        return displayedContentIds;
    }

    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) {
        identifier = ModelJSONUtils.optString(jsonObject, CATEGORY_ID, identifier);
        title = ModelJSONUtils.optString(jsonObject, TITLE, title);
        iconUrl = ModelJSONUtils.optString(jsonObject, ICON_URL, iconUrl);
        color = ModelJSONUtils.optColor(jsonObject, COLOR, color);
        backgroundColor = ModelJSONUtils.optColor(jsonObject, BACKGROUND_COLOR, backgroundColor);
        titleFontName = ModelJSONUtils.optString(jsonObject, TITLE_FONT, titleFontName);
        displayedContentIds = ModelJSONUtils.optStringList(jsonObject, CONTENT_IDS, displayedContentIds);
        selectedTags = ModelJSONUtils.optStringList(jsonObject, "tags", selectedTags);
        // This must come after displayedContentIds is read. When issueCount is absent, the count
        // becomes the larger of the old count and the number of ids: with no key, an old count of
        // 0 and 5 ids, it becomes 5. An explicit issueCount of 3 still wins even with 5 ids.
        issueCount = jsonObject.optInt(ISSUE_COUNT, Math.max(issueCount, displayedContentIds.size()));
    }

    @Override
    public JSONObject parseToJSON() {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", TYPE_CATEGORY_PREVIEW);
            ModelJSONUtils.putStringIfNotNull(jsonObject, CATEGORY_ID, identifier);
            ModelJSONUtils.putStringIfNotNull(jsonObject, TITLE, title);
            ModelJSONUtils.putStringIfNotNull(jsonObject, ICON_URL, iconUrl);
            ModelJSONUtils.putColor(jsonObject, COLOR, color);
            ModelJSONUtils.putColor(jsonObject, BACKGROUND_COLOR, backgroundColor);
            ModelJSONUtils.putStringIfNotNull(jsonObject, TITLE_FONT, titleFontName);
            // issueCount is always written, so reading this output back takes the stored count
            // rather than deriving it.
            jsonObject.put(ISSUE_COUNT, issueCount);
            jsonObject.put(CONTENT_IDS, ModelJSONUtils.toJSONArray(displayedContentIds));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
