package com.melvarex.model;

/**
 * Lookups return an empty instance instead of null; isNil() tells it apart.
 */
public interface NullObject {

    boolean isNil();
}
