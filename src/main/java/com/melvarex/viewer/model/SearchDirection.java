/*
 * Direction a search moves in, with NONE for no direction.
 */
package com.melvarex.viewer.model;

public enum SearchDirection {
    NONE, FORWARD, BACKWARD
}
