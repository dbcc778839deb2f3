/*
 * Chooses fit or fill scaling for mask and slideshow images.
 */
package com.melvarex.viewer.model;

public enum ScaleType {
    ASPECT_FIT, ASPECT_FILL
}
