package com.melvarex.viewer.model;

import org.json.JSONObject;

public class ButtonProperties implements SpecificProperties {

    public String defaultImageName;
    public String clickedImageName;
    public boolean checkable;

    public ButtonProperties() {
    }

    @Override
    public void fillObjectFromJSON(JSONObject json) {
        defaultImageName = json.optString("DefaultImage");
        clickedImageName = json.optString("ClickedImage");
        checkable = json.optInt("Checkable") == 1;
    }
}
