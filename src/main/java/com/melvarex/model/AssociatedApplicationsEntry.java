/*
 * Reads an overview module that lists other applications: a title, a collection id and store URL,
 * then one AssociatedApplication for each object in the applications array.
 */
package com.melvarex.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Overview module showing a carousel of the publisher's other applications.
 */
public class AssociatedApplicationsEntry extends OverviewEntry {

    public static class AssociatedApplication {
        public String name;
        public String iconUrl;
        public String storeUrl;
    }

    public String collectionId;
    /**
     * Store page of the whole collection, opened by the "more" button; null/empty hides the button.
     */
    public String collectionUrl;
    public final List<AssociatedApplication> applications = new ArrayList<>();

    public void fillObjectFromJSON(JSONObject jsonObject) {
        title = ModelJSONUtils.optString(jsonObject, "title", title);
        collectionId = ModelJSONUtils.optString(jsonObject, "collectionId", collectionId);
        collectionUrl = ModelJSONUtils.optString(jsonObject, "collectionUrl", collectionUrl);
        // A missing applications array leaves the list as it is. Items are appended without
        // clearing, so each call adds to what earlier calls added.
        final JSONArray apps = jsonObject.optJSONArray("applications");
        for (int i = 0; apps != null && i < apps.length(); i++) {
            final JSONObject appObject = apps.optJSONObject(i);
            // Entries that are not JSON objects are skipped, so the list can be shorter than the
            // array.
            if (appObject == null)
                continue;
            final AssociatedApplication application = new AssociatedApplication();
            application.name = ModelJSONUtils.optString(appObject, "name", null);
            application.iconUrl = ModelJSONUtils.optString(appObject, "iconUrl", null);
            // The store link is read from the key action_store_url, not storeUrl.
            application.storeUrl = ModelJSONUtils.optString(appObject, "action_store_url", null);
            applications.add(application);
        }
    }
}
