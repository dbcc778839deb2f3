/*
 * Stores one server-verified subscription with its token, period and renewal flag, filled either
 * from the restore JSON through fillObjectFromJSON or through Builder. parseToJSON writes the same
 * keys that fillObjectFromJSON reads, so an offer survives a save and reload.
 * isSubscriptionStillValid compares the end date with the current time.
 */
package com.melvarex.billing;

import com.melvarex.model.GenericConst;
import com.melvarex.model.JSONParcelable;
import com.melvarex.model.NullObject;
import com.melvarex.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store subscription verified by the server, with its period. Dates are "yyyy-MM-dd".
 * A new instance, with no product id, is nil.
 */
public class PurchasedSubscriptionOffer implements JSONParcelable, NullObject {

    private String productId;
    private String formerProductId;
    private String purchaseToken;
    private String startDate;
    private String endDate;
    /**
     * false unless set through JSON or Builder.
     */
    private boolean autoRenewing;

    public PurchasedSubscriptionOffer() {
    }

    public String getProductId() {
        return productId;
    }

    public String getFormerProductId() {
        return formerProductId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    /**
     * Valid until the end of its end date. A missing or malformed end date is not valid.
     */
    public boolean isSubscriptionStillValid() {
        if (Utils.isEmptyString(endDate)) {
            return false;
        }
        try {
            // Both the parser and the Calendar use the device's default time zone, so the end date
            // is read as local midnight at the start of that day.
            Date end = new SimpleDateFormat(GenericConst.SOURCE_DATE_FORMAT, Locale.US).parse(endDate);
            // Guards a null parse result, which leads to the same false as a malformed date.
            if (end == null) {
                return false;
            }
            Calendar endOfDay = Calendar.getInstance();
            endOfDay.setTime(end);
            // Adding one day moves the limit to midnight at the end of the end date, so the last
            // day itself still counts as valid.
            endOfDay.add(Calendar.DAY_OF_MONTH, 1);
            return System.currentTimeMillis() < endOfDay.getTimeInMillis();
        } catch (ParseException e) {
            return false;
        }
    }

    @Override
    public boolean isNil() {
        return Utils.isEmptyString(productId);
    }

    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) {
        // Without fallbacks, absent keys read as "" and never null, and autoRenewing reads as
        // false.
        productId = jsonObject.optString(GenericConst.PRODUCT_ID);
        formerProductId = jsonObject.optString(GenericConst.FORMER_PRODUCT_ID);
        purchaseToken = jsonObject.optString(GenericConst.PURCHASE_TOKEN);
        startDate = jsonObject.optString(GenericConst.START_DATE);
        endDate = jsonObject.optString(GenericConst.END_DATE);
        autoRenewing = jsonObject.optBoolean(GenericConst.AUTO_RENEWING);
    }

    @Override
    public JSONObject parseToJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            // A null field is dropped by put, so only a field never filled from JSON or Builder is
            // left out.
            jsonObject.put(GenericConst.PRODUCT_ID, productId);
            jsonObject.put(GenericConst.FORMER_PRODUCT_ID, formerProductId);
            jsonObject.put(GenericConst.PURCHASE_TOKEN, purchaseToken);
            jsonObject.put(GenericConst.START_DATE, startDate);
            jsonObject.put(GenericConst.END_DATE, endDate);
            jsonObject.put(GenericConst.AUTO_RENEWING, autoRenewing);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Writes straight into one instance, and build returns that same object each time; a with call
     * made after build also changes the offer already returned.
     */
    public static class Builder {

        private final PurchasedSubscriptionOffer offer = new PurchasedSubscriptionOffer();

        /**
         * The product id is only set here, so a built offer is nil only when an empty id is
         * passed.
         */
        public Builder(String productId) {
            offer.productId = productId;
        }

        public Builder withFormerProductId(String formerProductId) {
            offer.formerProductId = formerProductId;
            return this;
        }

        public Builder withPurchaseToken(String purchaseToken) {
            offer.purchaseToken = purchaseToken;
            return this;
        }

        public Builder withStartDate(String startDate) {
            offer.startDate = startDate;
            return this;
        }

        public Builder withEndDate(String endDate) {
            offer.endDate = endDate;
            return this;
        }

        public Builder isAutoRenewing(boolean autoRenewing) {
            offer.autoRenewing = autoRenewing;
            return this;
        }

        public PurchasedSubscriptionOffer build() {
            return offer;
        }
    }
}
