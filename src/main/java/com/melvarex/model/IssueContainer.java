/*
 * Shared state and JSON mapping for issue groups. Subclasses call super.fillObjectFromJSON after
 * reading their own id, and start their parseToJSON from the object built here. Each key absent
 * from the input keeps the field's current value, so a second fill merges into the first instead
 * of resetting it.
 */
package com.melvarex.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What rubrics and categories share: an ordered list of issue ids, a colour and a count.
 * The colour is -1 when none is given.
 */
public abstract class IssueContainer implements JSONParcelable, NullObject {
    private static final String NAME = "name";
    private static final String COLOR = "color";
    private static final String ISSUES = "issues";
    private static final String ISSUE_COUNT = "issueCount";

    protected String name;
    protected int color = ModelJSONUtils.NO_COLOR;
    /**
     * getContentIds returns this live list, not a copy.
     */
    protected List<String> contentIds = new ArrayList<>();
    /**
     * -1 until given: the size of contentIds applies.
     */
    protected int issueCount = -1;

    public int getColor() {
        return color;
    }

    public List<String> getContentIds() {
        return contentIds;
    }

    public int getIssueCount() {
        // A non-negative count from the server wins over the list: 120 with 20 ids loaded gives
        // 120, while -1 with 3 ids gives 3.
        return issueCount >= 0 ? issueCount : contentIds.size();
    }

    /**
     * Index in issueList of the issue with that contentId, or -1.
     */
    public int getIssueIndexByContentId(List<Issue> issueList, String contentId) {
        if (issueList == null)
            return -1;
        // Linear scan that returns the first match. TextUtils.equals lets a null contentId match
        // an issue whose contentId is null.
        for (int i = 0; i < issueList.size(); i++)
            if (TextUtils.equals(issueList.get(i).contentId, contentId))
                return i;
        return -1;
    }

    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
        name = ModelJSONUtils.optString(jsonObject, NAME, name);
        color = ModelJSONUtils.optColor(jsonObject, COLOR, color);
        contentIds = ModelJSONUtils.optStringList(jsonObject, ISSUES, contentIds);
        issueCount = jsonObject.optInt(ISSUE_COUNT, issueCount);
    }

    @Override
    public JSONObject parseToJSON() {
        final JSONObject jsonObject = new JSONObject();
        try {
            ModelJSONUtils.putStringIfNotNull(jsonObject, NAME, name);
            ModelJSONUtils.putColor(jsonObject, COLOR, color);
            jsonObject.put(ISSUES, ModelJSONUtils.toJSONArray(contentIds));
            // Written only when set, so reading this JSON back keeps -1 and getIssueCount still
            // falls back to the list size.
            if (issueCount >= 0)
                jsonObject.put(ISSUE_COUNT, issueCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
