/*
 * Parses one enrichment entry from a JSONObject into public fields, handing the zone, life cycle
 * and type-specific blocks to their own objects. The type string picks which SpecificProperties
 * class is built, so the type must be read before the specific properties are filled. Each
 * string-to-enum helper maps an unmatched string to a fallback constant. A JSONException ends
 * parsing at the step that failed and leaves the later fields unchanged.
 */
package com.melvarex.viewer.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Enrichment {

    /**
     * Starting value of the delay fields in EnrichmentLifeCycle and SlideshowProperties, kept when
     * the JSON gives no value for them.
     */
    static final int DEFAULT_TIME_INTERVAL = -1;
    public enum EnrichmentType {
        BUTTON, SLIDESHOW, WEB, AUDIO, VIDEO, MASK;
    }
    public enum AnimationEffect {
        ALPHA, BUMP, ROTATE
    }
    public enum DisplayType {
        DEFAULT, ZONE_ONLY, FULLSCREEN_ONLY
    }

    public String id;
    public String name;
    public EnrichmentType enrichmentType;
    public boolean isPermanent;
    /**
     * Created once with the enrichment and filled in place by fillObjectFromJSON rather than
     * replaced.
     */
    public final PlacementZone placementZone = new PlacementZone();
    public DisplayType displayType;
    public final EnrichmentLifeCycle enrichmentLifeCycle = new EnrichmentLifeCycle();
    /**
     * Each parse appends to this list and nothing clears it, so parsing twice into one instance
     * repeats the effects.
     */
    public final List<AnimationEffect> animationEffectList = new ArrayList<>();
    public SpecificProperties specificProperties;

    public void fillObjectFromJSON(JSONObject json) {
        try {
            id = json.optString("Id");
            name = json.optString("Name");
            if(json.has("Type")) {
                enrichmentType = getEnrichmentTypeFromJson(json.getString("Type"));
            }
            // optInt gives 0 when the key is missing, so only an explicit 1 marks the enrichment
            // permanent.
            isPermanent = json.optInt("Permanent") == 1;

            if(json.has("Zone")) {
                placementZone.fillObjectFromJSON(json.getJSONObject("Zone"));
            }

            if(json.has("DisplayType")) {
                displayType = getDisplayTypeFromName(json.getString("DisplayType"));
            }

            if(json.has("LifeCycle")) {
                enrichmentLifeCycle.fillObjectFromJSON(json.getJSONObject("LifeCycle"));
            }

            // The array is read only when Effects is present and not JSON null. Every element must
            // be an object with a Type key; otherwise the exception stops parsing here.
            if(json.has("Effects")) {
                if(!json.isNull("Effects")) {
                    JSONArray ar = json.getJSONArray("Effects");
                    for (int i = 0; i < ar.length(); i++) {
                        JSONObject obj = ar.getJSONObject(i);
                        animationEffectList.add(getAnimationEffectFromJson(obj.getString("Type")));
                    }
                }
            }

            // This is built even without a SpecificProperties key, so a parse that reaches this
            // line leaves it non-null. It depends on enrichmentType having been set above.
            specificProperties = getSpecificPropertyByEnrichmentType(enrichmentType);

            if(json.has("SpecificProperties")) {
                specificProperties.fillObjectFromJSON(json.getJSONObject("SpecificProperties"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the JSON type name to the enum. Diaporama gives SLIDESHOW, and any unmatched value,
     * including null, gives MASK.
     */
    private EnrichmentType getEnrichmentTypeFromJson(String value) {
        if (TextUtils.equals(value, "Button")) return EnrichmentType.BUTTON;
        if (TextUtils.equals(value, "Diaporama")) return EnrichmentType.SLIDESHOW;
        if (TextUtils.equals(value, "Web")) return EnrichmentType.WEB;
        if (TextUtils.equals(value, "Audio")) return EnrichmentType.AUDIO;
        if (TextUtils.equals(value, "Video")) return EnrichmentType.VIDEO;
        else return EnrichmentType.MASK;
    }

    private AnimationEffect getAnimationEffectFromJson(String value) {
        if(TextUtils.equals(value, "Bump")) return AnimationEffect.BUMP;
        if(TextUtils.equals(value, "Rotate")) return AnimationEffect.ROTATE;
        else return AnimationEffect.ALPHA;
    }

    private SpecificProperties getSpecificPropertyByEnrichmentType(EnrichmentType enrichmentType) {
        // Without a "Type" on a fresh instance the type is null, which takes the default branch.
        switch(enrichmentType == null ? EnrichmentType.MASK : enrichmentType) {
            case BUTTON:
                return new ButtonProperties();
            case SLIDESHOW:
                return new SlideshowProperties();
            case WEB:
                return new WebProperties();
            case AUDIO:
                return new AudioProperties();
            case VIDEO:
                return new VideoProperties();
            default:
                return new MaskProperties();
        }
    }

    private DisplayType getDisplayTypeFromName(String name) {
        if(TextUtils.equals(name, "OnlyFullscreen")) return DisplayType.FULLSCREEN_ONLY;
        if(TextUtils.equals(name, "OnlyZone")) return DisplayType.ZONE_ONLY;
        else return DisplayType.DEFAULT;
    }

}
