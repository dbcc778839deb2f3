/*
 * Holds an enrichment's box as fractions of the page size, plus its outline shape, filled from one
 * JSON object. EnrichmentViewZone copies these four fractions so that EnrichmentLayout can turn
 * them into pixels.
 */
package com.melvarex.viewer.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Where an enrichment sits on its page, in fractions (0..1) of the page size.
 */
public class PlacementZone {

    public enum ZoneShape {
        RECTANGLE, ELLIPSE
    }

    public float originXFactor;
    public float originYFactor;
    public float widthFactor;
    public float heightFactor;
    public ZoneShape zoneShape = ZoneShape.RECTANGLE;

    public PlacementZone() {
    }

    public void fillObjectFromJSON(JSONObject json) {
        // A missing coordinate reads as 0, so a zone without Width or Height has no size.
        originXFactor = (float) json.optDouble("X", 0);
        originYFactor = (float) json.optDouble("Y", 0);
        widthFactor = (float) json.optDouble("Width", 0);
        heightFactor = (float) json.optDouble("Height", 0);
        // Only the exact value "Ellipse" gives ELLIPSE; any other value or a missing key gives
        // RECTANGLE.
        zoneShape = TextUtils.equals(json.optString("Shape"), "Ellipse") ? ZoneShape.ELLIPSE : ZoneShape.RECTANGLE;
    }
}
