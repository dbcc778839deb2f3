/*
 * Gives the zone EnrichmentLayout uses to place a view.
 */
package com.melvarex.viewer.view;

public interface PlaceableView {
    EnrichmentViewZone getEnrichmentLayoutZone();
}
