package com.melvarex.model;

/**
 * Where content search is offered.
 */
public enum SearchMode {
    NONE,
    GLOBAL,
    IN_READER
}
