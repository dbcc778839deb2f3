package com.melvarex.billing;

/**
 * How a store product is sold: consumed after each purchase, owned once, or renewed.
 */
public enum PurchaseItemType {
    CONSUMABLE, MANAGED, SUBSCRIPTION;

    /**
     * Unknown or empty names give null, as for a purchase whose type is not known yet.
     */
    public static PurchaseItemType fromName(String name) {
        for (PurchaseItemType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
