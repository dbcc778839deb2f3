package com.melvarex.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model that reads its fields from a JSONObject and writes them back with the same keys.
 */
public interface JSONParcelable {

    void fillObjectFromJSON(JSONObject jsonObject) throws JSONException;

    JSONObject parseToJSON();
}
