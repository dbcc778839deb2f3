package com.melvarex.billing;

/**
 * A store product with its formatted price. billingPeriod is the free trial period of a
 * subscription (ISO 8601, e.g. "P1W"), empty when there is none.
 */
public class AvailableForPurchaseItem {

    private final String productId;
    private final String price;
    private final String productType;
    private final String billingPeriod;

    public AvailableForPurchaseItem(String productId, String price, String productType) {
        this(productId, price, productType, "");
    }

    public AvailableForPurchaseItem(String productId, String price, String productType, String billingPeriod) {
        this.productId = productId;
        this.price = price;
        this.productType = productType;
        this.billingPeriod = billingPeriod;
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }

    public String getProductType() {
        return productType;
    }

    public String getBillingPeriod() {
        return billingPeriod;
    }
}
