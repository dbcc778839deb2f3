/*
 * Holds the content id, title and colour of one featured-issue overview module and converts them
 * to and from JSON under the keys contentId, title and color. fillObjectFromJSON passes each
 * field's current value as the fallback. parseToJSON adds a type tag and skips null strings, so
 * this module can be told apart from the other overview module kinds.
 */
package com.melvarex.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overview module showing one issue large ("À la une").
 */
public class ALaUneEntry extends OverviewEntry implements JSONParcelable {
    private static final String CONTENT_ID = "contentId";
    private static final String TITLE = "title";
    private static final String COLOR = "color";

    public String contentId;
    /**
     * "#RRGGBB", or null/empty for none.
     */
    public String color;

    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) {
        contentId = ModelJSONUtils.optString(jsonObject, CONTENT_ID, contentId);
        title = ModelJSONUtils.optString(jsonObject, TITLE, title);
        color = ModelJSONUtils.optString(jsonObject, COLOR, color);
    }

    @Override
    public JSONObject parseToJSON() {
        final JSONObject jsonObject = new JSONObject();
        try {
            // The type key is written only here, and fillObjectFromJSON never reads it back.
            jsonObject.put("type", TYPE_A_LA_UNE);
            ModelJSONUtils.putStringIfNotNull(jsonObject, CONTENT_ID, contentId);
            ModelJSONUtils.putStringIfNotNull(jsonObject, TITLE, title);
            ModelJSONUtils.putStringIfNotNull(jsonObject, COLOR, color);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
