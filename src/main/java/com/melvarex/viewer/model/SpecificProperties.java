package com.melvarex.viewer.model;

import org.json.JSONObject;

/**
 * Properties that depend on the enrichment type, read from "SpecificProperties".
 */
public interface SpecificProperties {
    void fillObjectFromJSON(JSONObject json);
}
