/*
 * Reads the mask-specific block of an enrichment: how its image is scaled, the image name, and
 * where the mask content comes from.
 */
package com.melvarex.viewer.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MaskProperties implements SpecificProperties {

    public enum MaskContent {
        FROM_MAG, FROM_PICTURE, EMPTY;
    }

    public ScaleType scaleType;
    public String imageName;
    public MaskContent maskContent;

    @Override
    public void fillObjectFromJSON(JSONObject json) {
        try {
            // ScaleType and Type stay null when absent, while present but unmatched values become
            // ASPECT_FILL and EMPTY. A missing Image gives an empty string.
            if(json.has("ScaleType")) scaleType = getScaleTypeFromJson(json.getString("ScaleType"));
            imageName = json.optString("Image");
            if(json.has("Type")) maskContent = getMaskContentFromName(json.getString("Type"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private ScaleType getScaleTypeFromJson(String value) {
        if(TextUtils.equals(value, "AspectFit")) return ScaleType.ASPECT_FIT;
        else return ScaleType.ASPECT_FILL;
    }

    private MaskContent getMaskContentFromName(String name) {
        if(TextUtils.equals(name, "FromMag")) return MaskContent.FROM_MAG;
        if(TextUtils.equals(name, "FromPicture")) return MaskContent.FROM_PICTURE;
        else return MaskContent.EMPTY;
    }
}
