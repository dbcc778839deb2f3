package com.melvarex.viewer.utils;

/**
 * Gives the cached thumbnail of a view index, shown while the page renders.
 */
public interface CachedThumbnailFetcher {
    void loadBitmapForPageAtIndex(int viewIndex, int tileSize, CachedThumbnailCallback cachedThumbnailCallback);
}
