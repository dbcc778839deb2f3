/*
 * Reads a web enrichment's resource string and its source kind: Web, Embed, or LOCAL for any other
 * Type value.
 */
package com.melvarex.viewer.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WebProperties implements SpecificProperties {

    public enum SourceType {
        WEB, EMBED, LOCAL;
    }

    public String source;
    public SourceType sourceType;

    @Override
    public void fillObjectFromJSON(JSONObject json) {
        try {
            // Without a Type key sourceType stays null, and a missing Resource gives an empty
            // string.
            if(json.has("Type")) sourceType = getTypeFromName(json.getString("Type"));
            source = json.optString("Resource");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private SourceType getTypeFromName(String value) {
        if(TextUtils.equals(value, "Web")) return SourceType.WEB;
        if(TextUtils.equals(value, "Embed")) return SourceType.EMBED;
        else return SourceType.LOCAL;
    }
}
