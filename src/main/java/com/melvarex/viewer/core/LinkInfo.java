package com.melvarex.viewer.core;

import android.graphics.RectF;

/**
 * A link area of a page or spread, in page points with a top left origin.
 */
public abstract class LinkInfo {
    public final RectF rect;

    public LinkInfo(float left, float top, float right, float bottom) {
        rect = new RectF(left, top, right, bottom);
    }
}
