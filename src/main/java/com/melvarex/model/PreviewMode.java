package com.melvarex.model;

/**
 * How an issue not owned can be previewed.
 */
public enum PreviewMode {
    NONE,
    TIMED,
    EXTRACT_PAGES
}
