package com.melvarex.viewer.events;

/**
 * Asks the displayed pages to hide their non-permanent enrichments.
 */
public class HideEnrichmentEvent {
}
