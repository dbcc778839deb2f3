/*
 * Receives the thumbnail bitmap that CachedThumbnailFetcher loads for a page.
 */
package com.melvarex.viewer.utils;

import android.graphics.Bitmap;

public interface CachedThumbnailCallback {
    void onBitmapLoaded(Bitmap bitmap);
}
