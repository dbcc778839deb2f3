/*
 * Turns one overview module JSON object into the matching subclass. createFromJSON switches on the
 * "type" string, builds the entry and has it fill itself. Shortcut entries are the exception:
 * their title and ids are read here. This base holds only the shared title.
 */
package com.melvarex.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One module of the overview (home) screen. The "type" key of its JSON picks the subclass.
 */
public class OverviewEntry {
    public static final String TYPE_A_LA_UNE = "A_LA_UNE";
    public static final String TYPE_CATEGORY_PREVIEW = "CATEGORY_PREVIEW";
    public static final String TYPE_RSS = "RSS";
    public static final String TYPE_SHORTCUTS = "SHORTCUTS";
    public static final String TYPE_RUBRIC_PREVIEW = "RUBRIC_PREVIEW";
    public static final String TYPE_BANNER = "BANNER";
    public static final String TYPE_ASSOCIATED_APPLICATIONS = "ASSOCIATED_APPLICATIONS";

    /**
     * Set by each subclass's reader, or by the shortcut case below.
     */
    public String title;

    /**
     * Builds the entry matching the "type" key, or returns null for an unknown type.
     */
    public static OverviewEntry createFromJSON(JSONObject jsonObject) {
        // optString gives "" for a missing type, so the switch never sees null and an untyped
        // object reaches default.
        final String type = jsonObject.optString("type");
        switch (type) {
            case TYPE_A_LA_UNE:
                final ALaUneEntry aLaUneEntry = new ALaUneEntry();
                aLaUneEntry.fillObjectFromJSON(jsonObject);
                return aLaUneEntry;
            case TYPE_CATEGORY_PREVIEW:
                final CategoryPreviewEntry categoryPreviewEntry = new CategoryPreviewEntry();
                categoryPreviewEntry.fillObjectFromJSON(jsonObject);
                return categoryPreviewEntry;
            case TYPE_RSS:
                final RssFeedEntry rssFeedEntry = new RssFeedEntry();
                rssFeedEntry.fillObjectFromJSON(jsonObject);
                return rssFeedEntry;
            case TYPE_SHORTCUTS:
                final RubricShortcutEntry rubricShortcutEntry = new RubricShortcutEntry();
                // Built inline: a missing title becomes "", and a missing or non-array "ids" key
                // leaves no shortcuts. Otherwise each id is added in array order.
                rubricShortcutEntry.title = jsonObject.optString("title");
                final JSONArray ids = jsonObject.optJSONArray("ids");
                if (ids != null)
                    for (int i = 0; i < ids.length(); i++)
                        rubricShortcutEntry.addShortcut(ids.optString(i));
                return rubricShortcutEntry;
            case TYPE_RUBRIC_PREVIEW:
                final RubricPreviewEntry rubricPreviewEntry = new RubricPreviewEntry();
                rubricPreviewEntry.fillObjectFromJSON(jsonObject);
                return rubricPreviewEntry;
            case TYPE_BANNER:
                final BannerEntry bannerEntry = new BannerEntry();
                bannerEntry.fillObjectFromJSON(jsonObject);
                return bannerEntry;
            case TYPE_ASSOCIATED_APPLICATIONS:
                final AssociatedApplicationsEntry associatedApplicationsEntry = new AssociatedApplicationsEntry();
                associatedApplicationsEntry.fillObjectFromJSON(jsonObject);
                return associatedApplicationsEntry;
            // Unknown or missing types give null, so callers must check the result before adding
            // it to the overview.
            default:
                return null;
        }
    }
}
