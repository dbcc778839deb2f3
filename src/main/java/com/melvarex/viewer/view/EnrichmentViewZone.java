package com.melvarex.viewer.view;

import com.melvarex.viewer.model.PlacementZone;

/**
 * Where a view sits on its enrichment layout, in fractions (0..1) of the page.
 */
public class EnrichmentViewZone {
    public float originXFactor;
    public float originYFactor;
    public float widthFactor;
    public float heightFactor;

    public EnrichmentViewZone() {
    }

    public void setFromPlacementZone(PlacementZone placementZone) {
        originXFactor = placementZone.originXFactor;
        originYFactor = placementZone.originYFactor;
        widthFactor = placementZone.widthFactor;
        heightFactor = placementZone.heightFactor;
    }
}
