/*
 * Models one section of the "More" tab and its menu items. The section reads its title, then
 * builds and fills one PlusSectionMenuItem per element of "items". It keeps only the items whose
 * link UIActionParser turned into an action. Each item also stores the raw link string, so
 * parseToJSON can write it back and a later read parses it again.
 */
package com.melvarex.model;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of entries of the "More" tab. An empty title shows no header.
 */
public class PlusSectionCategory implements JSONParcelable {
    private static final String TITLE = "title";
    private static final String ITEMS = "items";

    public static class PlusSectionMenuItem implements JSONParcelable {
        private static final String TITLE = "title";
        private static final String ICON_URL = "iconUrl";
        private static final String ACTION = "action";

        public String title;
        public String iconUrl;
        /**
         * Null whenever UIActionParser.parseUIAction returns null for the link; such items never
         * reach the section's list.
         */
        public UIAction action;
        /**
         * The "mozzo://…" link the action was parsed from.
         */
        private String actionUrl;

        @Override
        public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
            title = ModelJSONUtils.optString(jsonObject, TITLE, title);
            iconUrl = ModelJSONUtils.optString(jsonObject, ICON_URL, iconUrl);
            // getString throws when the action key is absent, and that ends the section's whole
            // read.
            actionUrl = jsonObject.getString(ACTION);
            action = UIActionParser.parseUIAction(actionUrl);
        }

        @Override
        public JSONObject parseToJSON() {
            final JSONObject jsonObject = new JSONObject();
            try {
                ModelJSONUtils.putStringIfNotNull(jsonObject, TITLE, title);
                ModelJSONUtils.putStringIfNotNull(jsonObject, ICON_URL, iconUrl);
                // The raw link is written, not the parsed action, so reading this output parses
                // the same link again.
                ModelJSONUtils.putStringIfNotNull(jsonObject, ACTION, actionUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }
    }

    private String title;
    private List<PlusSectionMenuItem> plusSectionMenuItemList = new ArrayList<>();

    public PlusSectionCategory() { }

    public String getTitle() {
        return title;
    }

    public List<PlusSectionMenuItem> getPlusSectionMenuItemList() {
        return plusSectionMenuItemList;
    }

    /**
     * An item without an action is left out.
     */
    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
        title = ModelJSONUtils.optString(jsonObject, TITLE, title);
        // A missing or non-array items key keeps the current list.
        final JSONArray itemsArray = jsonObject.optJSONArray(ITEMS);
        if (itemsArray != null) {
            // The list is replaced before the loop, so an exception from a later item leaves only
            // the items read before it.
            plusSectionMenuItemList = new ArrayList<>();
            for (int i = 0; i < itemsArray.length(); i++) {
                final PlusSectionMenuItem item = new PlusSectionMenuItem();
                // getJSONObject throws when an element is not an object, with the same effect.
                item.fillObjectFromJSON(itemsArray.getJSONObject(i));
                if (item.action != null)
                    plusSectionMenuItemList.add(item);
            }
        }
    }

    @Override
    public JSONObject parseToJSON() {
        final JSONObject jsonObject = new JSONObject();
        try {
            ModelJSONUtils.putStringIfNotNull(jsonObject, TITLE, title);
            final JSONArray itemsArray = new JSONArray();
            for (PlusSectionMenuItem item : plusSectionMenuItemList)
                itemsArray.put(item.parseToJSON());
            jsonObject.put(ITEMS, itemsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
