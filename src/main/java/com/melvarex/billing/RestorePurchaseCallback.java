package com.melvarex.billing;

/**
 * Error codes: 1 refused or failed, 11 no network.
 */
public interface RestorePurchaseCallback {
    void onRestoreSuccess(int restoredInAppCount, int restoredSubsCount);

    void onRestoreFailure(int errorCode);
}
