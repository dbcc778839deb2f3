/*
 * A rubric is an IssueContainer keyed by a rubric id. Reading takes the id first and then the
 * shared fields from the parent; writing adds the id to the parent's JSON.
 */
package com.melvarex.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A rubric (title of the publisher) and its issues, newest first. new IssueRubric() is nil.
 */
public class IssueRubric extends IssueContainer {
    private static final String RUBRIC_ID = "rubricId";

    private String rubricId = "";

    public IssueRubric() { }

    public String getRubricId() {
        return rubricId;
    }

    public String getRubricName() {
        return name;
    }

    @Override
    public boolean isNil() {
        // An empty or null id counts as nil, as for a fresh instance.
        return TextUtils.isEmpty(rubricId);
    }

    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
        // Throws when the id is absent, before any shared field is read.
        rubricId = jsonObject.getString(RUBRIC_ID);
        super.fillObjectFromJSON(jsonObject);
    }

    @Override
    public JSONObject parseToJSON() {
        final JSONObject jsonObject = super.parseToJSON();
        try {
            jsonObject.put(RUBRIC_ID, rubricId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
