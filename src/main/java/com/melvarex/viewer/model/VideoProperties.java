/*
 * Holds the video settings read from JSON, which VideoEnrichmentView uses to choose its source and
 * playback behaviour.
 */
package com.melvarex.viewer.model;

import android.text.TextUtils;

import org.json.JSONObject;

public class VideoProperties implements SpecificProperties {

    public String resource;
    public boolean isRemote;
    public boolean loop;
    public boolean autoPlay;
    public boolean showController;

    public VideoProperties() {
    }

    @Override
    public void fillObjectFromJSON(JSONObject json) {
        resource = json.optString("Resource");
        // Only Type "Web" makes the resource a URL; any other value makes it a path under the
        // enrichment folder.
        isRemote = TextUtils.equals(json.optString("Type"), "Web");
        // A flag is true only when its value is exactly 1; a missing key reads as 0.
        loop = json.optInt("Loop") == 1;
        autoPlay = json.optInt("AutoPlay") == 1;
        showController = json.optInt("ShowController") == 1;
    }
}
