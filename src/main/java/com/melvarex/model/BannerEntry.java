/*
 * Reads a banner carousel module: an optional title, an auto-scroll period in milliseconds and one
 * BannerItem for each object in the items array, each item with two image URLs and an action.
 */
package com.melvarex.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Overview module showing a carousel of banners, each opening its action when tapped.
 */
public class BannerEntry extends OverviewEntry {

    public static class BannerItem {
        public String backgroundImageUrl;
        public String foregroundImageUrl;
        /**
         * "mozzo://..." action, or null/empty for none.
         */
        public String action;
    }

    public final List<BannerItem> bannerItems = new ArrayList<>();
    /**
     * Milliseconds between two automatic slides, 0 or less for none.
     */
    public long autoScrollPeriod;

    public void fillObjectFromJSON(JSONObject jsonObject) {
        title = ModelJSONUtils.optString(jsonObject, "title", title);
        // optLong keeps the current period when the key is absent or not a number, so a fresh
        // entry stays at 0, meaning no automatic sliding.
        autoScrollPeriod = jsonObject.optLong("autoScrollPeriod", autoScrollPeriod);
        final JSONArray items = jsonObject.optJSONArray("items");
        // Non-object items are skipped and the rest are appended to bannerItems, which is never
        // cleared here.
        for (int i = 0; items != null && i < items.length(); i++) {
            final JSONObject itemObject = items.optJSONObject(i);
            if (itemObject == null)
                continue;
            final BannerItem bannerItem = new BannerItem();
            bannerItem.backgroundImageUrl = ModelJSONUtils.optString(itemObject, "backgroundImageUrl", null);
            bannerItem.foregroundImageUrl = ModelJSONUtils.optString(itemObject, "foregroundImageUrl", null);
            bannerItem.action = ModelJSONUtils.optString(itemObject, "action", null);
            bannerItems.add(bannerItem);
        }
    }
}
