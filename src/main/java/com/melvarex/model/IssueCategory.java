/*
 * Holds one issue category read from server JSON. fillObjectFromJSON reads the category id, lets
 * IssueContainer read the shared name, colour, ids and count, then reads the sibling type and
 * display range. parseToJSON adds the same keys to the object the parent builds. An empty id marks
 * the nil instance.
 */
package com.melvarex.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group of issues across rubrics. new IssueCategory() is nil.
 */
public class IssueCategory extends IssueContainer {
    private static final String CATEGORY_ID = "categoryId";
    private static final String TYPE = "type";
    private static final String ISSUE_DISPLAY_RANGE = "issueDisplayRange";
    private static final int DEFAULT_OVERVIEW_ISSUE_DISPLAY_RANGE = 10;

    public enum Type {
        CATEGORY,
        EDITORIAL
    }

    private String categoryId = "";
    private Type siblingType = Type.CATEGORY;
    private int overviewIssueDisplayRange = DEFAULT_OVERVIEW_ISSUE_DISPLAY_RANGE;

    public IssueCategory() { }

    public String getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return name;
    }

    public Type getSiblingType() {
        return siblingType;
    }

    /**
     * Most covers shown in the category's overview row.
     */
    public int getOverviewIssueDisplayRange() {
        // A nil category reports 0 whatever the field holds, so new IssueCategory() gives 0 rather
        // than 10.
        return isNil() ? 0 : overviewIssueDisplayRange;
    }

    @Override
    public boolean isNil() {
        return TextUtils.isEmpty(categoryId);
    }

    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
        // getString throws when the id is absent, before super or any other field is touched, so a
        // failed read leaves the object unchanged.
        categoryId = jsonObject.getString(CATEGORY_ID);
        super.fillObjectFromJSON(jsonObject);
        final String typeName = ModelJSONUtils.optString(jsonObject, TYPE, null);
        if (typeName != null) {
            // valueOf is case-sensitive: "EDITORIAL" gives EDITORIAL, while "editorial" or any
            // unknown name falls back to CATEGORY. An absent or null key keeps the current type.
            try {
                siblingType = Type.valueOf(typeName);
            } catch (IllegalArgumentException e) {
                siblingType = Type.CATEGORY;
            }
        }
        overviewIssueDisplayRange = jsonObject.optInt(ISSUE_DISPLAY_RANGE, overviewIssueDisplayRange);
    }

    @Override
    public JSONObject parseToJSON() {
        final JSONObject jsonObject = super.parseToJSON();
        try {
            jsonObject.put(CATEGORY_ID, categoryId);
            jsonObject.put(TYPE, siblingType.name());
            jsonObject.put(ISSUE_DISPLAY_RANGE, overviewIssueDisplayRange);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
