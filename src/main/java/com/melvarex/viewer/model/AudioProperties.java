/*
 * Holds audio settings filled from a JSON object: the resource string, a remote flag set when Type
 * equals "Web", and loop and controller flags set only when their value is 1.
 */
package com.melvarex.viewer.model;

import android.text.TextUtils;

import org.json.JSONObject;

public class AudioProperties implements SpecificProperties {

    /**
     * A file name in the enrichment folder, or a URL when isRemote.
     */
    public String resource;
    public boolean isRemote;
    public boolean loop;
    public boolean showController;

    public AudioProperties() {
    }

    @Override
    public void fillObjectFromJSON(JSONObject json) {
        resource = json.optString("Resource");
        isRemote = TextUtils.equals(json.optString("Type"), "Web");
        // optInt gives 0 for a missing key, so an absent flag reads as false.
        loop = json.optInt("Loop") == 1;
        showController = json.optInt("ShowController") == 1;
    }
}
