package com.melvarex.model;

import org.json.JSONObject;

/**
 * Overview module showing a row of the latest covers of one rubric.
 */
public class RubricPreviewEntry extends OverviewEntry {
    public String rubricId;

    public void fillObjectFromJSON(JSONObject jsonObject) {
        rubricId = ModelJSONUtils.optString(jsonObject, "rubricId", rubricId);
        title = ModelJSONUtils.optString(jsonObject, "title", title);
    }
}
