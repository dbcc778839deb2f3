/*
 * Event reporting a billing outcome as a Type plus optional numbers. Which constructor is used
 * decides which numbers are set; the others keep the int default of 0. A PURCHASE_FAILED or
 * RESTORE_FAILED event carries an error code, and a restore success carries two counts.
 */
package com.melvarex.events;

/**
 * errorCode of a failed purchase or restore: 1 error to report to support, 3 store unavailable,
 * 7 item already owned, 11 no network.
 */
public class BillingEvent {

    public enum Type {
        PURCHASE_SUCCESS, PURCHASE_FAILED, VERIFICATION_STARTED, RESTORE_SUCCESS, RESTORE_FAILED
    }

    private final Type eventType;
    /**
     * Stays 0 unless the two-argument constructor set it, so 0 means no code was given.
     */
    private int errorCode;
    /**
     * Both restored counts are set only by the three-argument constructor.
     */
    private int restoredInAppCount;
    private int restoredSubsCount;

    public BillingEvent(Type eventType) {
        this.eventType = eventType;
    }

    public BillingEvent(Type eventType, int errorCode) {
        this.eventType = eventType;
        this.errorCode = errorCode;
    }

    public BillingEvent(Type eventType, int restoredInAppCount, int restoredSubsCount) {
        this.eventType = eventType;
        this.restoredInAppCount = restoredInAppCount;
        this.restoredSubsCount = restoredSubsCount;
    }

    public Type getEventType() {
        return eventType;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getRestoredInAppCount() {
        return restoredInAppCount;
    }

    public int getRestoredSubsCount() {
        return restoredSubsCount;
    }
}
