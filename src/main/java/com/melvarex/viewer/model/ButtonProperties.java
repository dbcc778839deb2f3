package com.melvarex.viewer.model;

import org.json.JSONObject;

public class ButtonProperties implements SpecificProperties {

    public String defaultImageName;
    public String clickedImageName;
    public boolean checkable;
    /**
     * A URL opened in the browser on a click, and the Id of an enrichment of the page that a click
     * shows (a check shows it, an uncheck hides it). Either may be empty.
     */
    public String link;
    public String target;

    public ButtonProperties() {
    }

    @Override
    public void fillObjectFromJSON(JSONObject json) {
        defaultImageName = json.optString("DefaultImage");
        clickedImageName = json.optString("ClickedImage");
        checkable = json.optInt("Checkable") == 1;
        link = json.optString("Link");
        target = json.optString("Target");
    }
}
