/*
 * Parses the purchase-notification mode: only exact lowercase "required" or "optional" match, and
 * anything else, including null, gives NONE.
 */
package com.melvarex.model;

import android.text.TextUtils;

public enum StorePurchaseNotificationMode {
    NONE, REQUIRED, OPTIONAL;

    public static StorePurchaseNotificationMode fromString(String value) {
        if (TextUtils.equals(value, "required"))
            return REQUIRED;
        else if (TextUtils.equals(value, "optional"))
            return OPTIONAL;
        else
            return NONE;
    }
}
