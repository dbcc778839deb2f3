/*
 * Carries a bitmap with the thumbnail index it belongs to; both are set at construction and only
 * read back through the getters.
 */
package com.melvarex.viewer.events;

import android.graphics.Bitmap;

public class ThumbnailExtractedEvent {
    private final Bitmap thumbBitmap;
    private final int thumbnailIndex;

    public ThumbnailExtractedEvent(Bitmap thumbBitmap, int thumbnailIndex) {
        this.thumbBitmap = thumbBitmap;
        this.thumbnailIndex = thumbnailIndex;
    }

    public Bitmap getThumbBitmap() {
        return thumbBitmap;
    }

    public int getThumbnailIndex() {
        return thumbnailIndex;
    }
}
