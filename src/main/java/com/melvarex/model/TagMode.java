package com.melvarex.model;

/**
 * Tag filtering of the overview category rows; null means no filtering.
 */
public enum TagMode {
    OR,
    AND
}
