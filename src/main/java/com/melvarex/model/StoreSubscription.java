/*
 * Describes a store subscription: the rubric ids it grants and its offers. Each offer parses from
 * and writes to JSON, mapping periodicity codes to Periodicity and back. The subscription counts
 * as visible when at least one offer is visible. The subscription's rubric list is filled through
 * addAssociatedRubricIds, separately from each offer's own rubric list.
 */
package com.melvarex.model;

import android.text.TextUtils;

import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreSubscription {
    private final List<String> associatedRubricIds = new ArrayList<>();
    private final List<StoreSubscriptionOffer> storeSubscriptionOfferList = new ArrayList<>();

    public boolean isRubricIncluded(String rubricId) {
        // Linear scan of the list, giving the same result as subscriptionIncludesRubric.
        return associatedRubricIds.contains(rubricId);
    }

    public List<String> getAssociatedRubricIds() {
        return associatedRubricIds;
    }

    public boolean subscriptionIncludesRubric(String rubricId) {
        return associatedRubricIds.contains(rubricId);
    }

    public void addAssociatedRubricIds(List<String> associatedRubricIds) {
        // Appends without removing duplicates, so adding the same ids twice keeps both copies.
        this.associatedRubricIds.addAll(associatedRubricIds);
    }

    public boolean isSubscriptionVisible() {
        // With no offers this returns false.
        for (StoreSubscriptionOffer storeSubscriptionOffer : storeSubscriptionOfferList)
            if (storeSubscriptionOffer.visible)
                return true;

        return false;
    }

    public List<StoreSubscriptionOffer> getStoreSubscriptionOfferList() {
        return storeSubscriptionOfferList;
    }

    public void addStoreSubscriptionOffer(StoreSubscriptionOffer storeSubscriptionOffer) {
        storeSubscriptionOfferList.add(storeSubscriptionOffer);
    }

    public enum Periodicity {
        WEEKLY, MONTHLY, QUARTERLY, SEMI_ANNUALLY, ANNUALLY
    }

    public static class StoreSubscriptionOffer implements JSONParcelable, NullObject {
        private static final String OFFER_NAME = "name";

        public String productId;
        public String offerName;
        public boolean visible;
        public Periodicity periodicity;
        public final List<String> associatedRubricIds;

        public StoreSubscriptionOffer() {
            associatedRubricIds = new ArrayList<>();
        }

        @Override
        public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
            // productId is required: getString throws JSONException before any other field is set.
            productId = jsonObject.getString("productId");
            offerName = jsonObject.optString(OFFER_NAME);
            // Only the value 1 counts as visible; a missing key, 0 or 2 all give false.
            visible = jsonObject.optInt("visible") == 1;
            // An unknown code such as "y2" leaves periodicity as it was, which is null for a new
            // offer.
            if (jsonObject.has("periodicity")) {
                if (TextUtils.equals(jsonObject.getString("periodicity"), "d7"))
                    periodicity = Periodicity.WEEKLY;
                else if (TextUtils.equals(jsonObject.getString("periodicity"), "m1"))
                    periodicity = Periodicity.MONTHLY;
                else if (TextUtils.equals(jsonObject.getString("periodicity"), "m3"))
                    periodicity = Periodicity.QUARTERLY;
                else if (TextUtils.equals(jsonObject.getString("periodicity"), "m6"))
                    periodicity = Periodicity.SEMI_ANNUALLY;
                else if (TextUtils.equals(jsonObject.getString("periodicity"), "y1"))
                    periodicity = Periodicity.ANNUALLY;
            }

            // "rubrics" is required, and its ids are appended rather than replacing earlier ones,
            // so filling the same offer twice lists each id twice.
            JSONArray jsonArray = jsonObject.getJSONArray("rubrics");
            for (int i = 0 ; i < jsonArray.length() ; ++i)
                associatedRubricIds.add(jsonArray.getString(i));
        }

        @Override
        public JSONObject parseToJSON()
        {
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("productId", productId);
                jsonObject.put(OFFER_NAME, offerName);
                jsonObject.put("visible", visible ? 1 : 0);
                // A null periodicity writes no key, and parsing that output leaves periodicity
                // null again.
                if (periodicity == Periodicity.WEEKLY)
                    jsonObject.put("periodicity", "d7");
                else if (periodicity == Periodicity.MONTHLY)
                    jsonObject.put("periodicity", "m1");
                else if (periodicity == Periodicity.QUARTERLY)
                    jsonObject.put("periodicity", "m3");
                else if (periodicity == Periodicity.SEMI_ANNUALLY)
                    jsonObject.put("periodicity", "m6");
                else if (periodicity == Periodicity.ANNUALLY)
                    jsonObject.put("periodicity", "y1");

                // On JSONException this still returns the object with the fields put so far, not
                // null.
                jsonObject.put("rubrics", new JSONArray(associatedRubricIds));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObject;
        }

        @Override
        public boolean equals(final Object obj) {
            final StoreSubscriptionOffer storeSubscriptionOffer = (StoreSubscriptionOffer) obj;

            // offerName and visible are not compared. Rubric ids are compared through
            // Utils.compareTwoStringLists.
            return getClass() == obj.getClass() &&
                   TextUtils.equals(storeSubscriptionOffer.productId, productId) &&
                   storeSubscriptionOffer.periodicity == periodicity &&
                   Utils.compareTwoStringLists(storeSubscriptionOffer.associatedRubricIds, associatedRubricIds);
        }

        @Override
        public boolean isNil() {
            // An offer with an empty productId is treated as the null object.
            return Utils.isEmptyString(productId);
        }
    }
}
