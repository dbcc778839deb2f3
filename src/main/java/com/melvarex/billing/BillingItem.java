/*
 * Carries the data of one pending purchase through chained setters that each return this.
 * parseToJSON and fillObjectFromJSON save and reload it, and isNil reports whether it has a
 * product. Two items with equal item id, product id and type compare equal regardless of their
 * former product data or store Purchase.
 */
package com.melvarex.billing;

import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.melvarex.model.JSONParcelable;
import com.melvarex.model.NullObject;
import com.melvarex.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase in progress: the content it unlocks, the store product and its type. The store
 * Purchase is not saved; BillingManager sets it again after a reload.
 */
public class BillingItem implements JSONParcelable, NullObject {

    /**
     * These keys name the fields inside stored JSON; renaming one makes previously saved items
     * read back without that field.
     */
    private static final String ITEM_ID = "itemId";
    private static final String PRODUCT_ID = "productId";
    private static final String PURCHASE_ITEM_TYPE = "purchaseItemType";
    private static final String FORMER_PRODUCT_ID = "formerProductId";
    private static final String FORMER_PURCHASE_TOKEN = "formerPurchaseToken";

    private String itemId;
    private String productId;
    private PurchaseItemType purchaseItemType;
    private String formerProductId;
    private String formerPurchaseToken;
    private Purchase purchase;

    /**
     * Instances come only from create(), so every item starts with all fields null.
     */
    private BillingItem() {
    }

    public static BillingItem create() {
        return new BillingItem();
    }

    /**
     * Clears every field, the Purchase included, and returns the same instance so it can be reused
     * in a setter chain.
     */
    public BillingItem reset() {
        itemId = null;
        productId = null;
        purchaseItemType = null;
        formerProductId = null;
        formerPurchaseToken = null;
        purchase = null;
        return this;
    }

    public String getItemId() {
        return itemId;
    }

    public BillingItem setItemId(String itemId) {
        this.itemId = itemId;
        return this;
    }

    public String getProductId() {
        return productId;
    }

    public BillingItem setProductId(String productId) {
        this.productId = productId;
        return this;
    }

    public PurchaseItemType getPurchaseItemType() {
        return purchaseItemType;
    }

    public BillingItem setPurchaseItemType(PurchaseItemType purchaseItemType) {
        this.purchaseItemType = purchaseItemType;
        return this;
    }

    public Purchase getPurchase() {
        return purchase;
    }

    public BillingItem setPurchase(Purchase purchase) {
        this.purchase = purchase;
        return this;
    }

    /**
     * The former product id and its purchase token are set together and always overwrite both.
     */
    public BillingItem setFormerProductData(String formerProductId, String formerPurchaseToken) {
        this.formerProductId = formerProductId;
        this.formerPurchaseToken = formerPurchaseToken;
        return this;
    }

    public String getFormerProductId() {
        return formerProductId;
    }

    public String getFormerPurchaseToken() {
        return formerPurchaseToken;
    }

    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) {
        // The null fallback makes absent keys read back as null rather than the empty string.
        itemId = jsonObject.optString(ITEM_ID, null);
        productId = jsonObject.optString(PRODUCT_ID, null);
        // Without a fallback, optString gives "" for an absent key, and fromName("") returns null,
        // so a missing type reads back as null.
        purchaseItemType = PurchaseItemType.fromName(jsonObject.optString(PURCHASE_ITEM_TYPE));
        formerProductId = jsonObject.optString(FORMER_PRODUCT_ID, null);
        formerPurchaseToken = jsonObject.optString(FORMER_PURCHASE_TOKEN, null);
    }

    @Override
    public JSONObject parseToJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            // put() drops null values, so absent fields read back as null.
            jsonObject.put(ITEM_ID, itemId);
            jsonObject.put(PRODUCT_ID, productId);
            // The enum is stored by name() and read back through fromName, which ignores case.
            jsonObject.put(PURCHASE_ITEM_TYPE, purchaseItemType == null ? null : purchaseItemType.name());
            jsonObject.put(FORMER_PRODUCT_ID, formerProductId);
            jsonObject.put(FORMER_PURCHASE_TOKEN, formerPurchaseToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public boolean isNil() {
        // An item is nil when Utils.isEmptyString reports its product id empty, which covers a
        // freshly created or reset item.
        return Utils.isEmptyString(productId);
    }

    /**
     * Value equality on item id, product id and type, so a JSON copy equals its source.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BillingItem)) {
            return false;
        }
        BillingItem other = (BillingItem) o;
        // TextUtils.equals treats two nulls as equal, so two reset items compare equal.
        return TextUtils.equals(itemId, other.itemId)
                && TextUtils.equals(productId, other.productId)
                && purchaseItemType == other.purchaseItemType;
    }

    @Override
    public int hashCode() {
        // Uses exactly the three fields that equals compares, with the usual 31 multiplier; a
        // field added to one method must be added to the other.
        int result = itemId == null ? 0 : itemId.hashCode();
        result = 31 * result + (productId == null ? 0 : productId.hashCode());
        return 31 * result + (purchaseItemType == null ? 0 : purchaseItemType.hashCode());
    }
}
