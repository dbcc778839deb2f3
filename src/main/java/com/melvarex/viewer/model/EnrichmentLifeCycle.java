/*
 * Holds the entry and exit animations and the delays before an enrichment is shown and removed,
 * filled from the LifeCycle object of an enrichment's JSON. Keys absent from the JSON leave the
 * animations null and the delays at Enrichment.DEFAULT_TIME_INTERVAL.
 */
package com.melvarex.viewer.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EnrichmentLifeCycle {

    public static final int ANIMATION_DURATION = 1000;
    public enum EntryAnimationType {
        FROM_LEFT, FROM_TOP, FROM_RIGHT, FROM_BOTTOM, FADE_IN
    }

    public enum ExitAnimationType {
        TO_LEFT, TO_TOP, TO_RIGHT, TO_BOTTOM, FADE_OUT;
    }

    public int activationDelay = Enrichment.DEFAULT_TIME_INTERVAL;
    public EntryAnimationType onShowEnrichmentAnimation;
    public int deactivationDelay = Enrichment.DEFAULT_TIME_INTERVAL;
    public ExitAnimationType onHideEnrichmentAnimation;

    /**
     * Package-private, so instances are created inside the model package, as Enrichment does for
     * its final field.
     */
    EnrichmentLifeCycle() {}

    public void fillObjectFromJSON(JSONObject json) {
        try {
            // Keys are read in this order. A non-integer delay or a failed read throws and skips
            // the keys after it; for example, a bad AddAfterDelay leaves both animations and
            // RemoveAfterDelay unset.
            if(json.has("AddAfterDelay")) activationDelay = json.getInt("AddAfterDelay");
            if(json.has("DisplayAnimation"))
                onShowEnrichmentAnimation = getEntryAnimationTypeFromJson(json.getString("DisplayAnimation"));
            if(json.has("HideAnimation"))
                onHideEnrichmentAnimation = getExitAnimationTypeFromJson(json.getString("HideAnimation"));
            if(json.has("RemoveAfterDelay")) deactivationDelay = json.getInt("RemoveAfterDelay");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any string other than the four directions maps to FADE_IN. The exit mapper below likewise
     * falls back to FADE_OUT.
     */
    private EntryAnimationType getEntryAnimationTypeFromJson(String value) {
        if(TextUtils.equals(value, "FromLeft")) return EntryAnimationType.FROM_LEFT;
        if(TextUtils.equals(value, "FromTop")) return EntryAnimationType.FROM_TOP;
        if(TextUtils.equals(value, "FromRight")) return EntryAnimationType.FROM_RIGHT;
        if(TextUtils.equals(value, "FromBottom")) return EntryAnimationType.FROM_BOTTOM;
        else return EntryAnimationType.FADE_IN;
    }

    private ExitAnimationType getExitAnimationTypeFromJson(String value) {
        if(TextUtils.equals(value, "ToLeft")) return ExitAnimationType.TO_LEFT;
        if(TextUtils.equals(value, "ToTop")) return ExitAnimationType.TO_TOP;
        if(TextUtils.equals(value, "ToRight")) return ExitAnimationType.TO_RIGHT;
        if(TextUtils.equals(value, "ToBottom")) return ExitAnimationType.TO_BOTTOM;
        else return ExitAnimationType.FADE_OUT;
    }
}
