/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package com.melvarex.billing;

public final class BillingManager$$ExternalSyntheticBackport0 {}
