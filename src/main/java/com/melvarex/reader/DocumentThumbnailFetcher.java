/*
 * Builds page thumbnails for the reader off the main thread. loadBitmapForPageAtIndex checks that
 * a view index maps to pages and queues a task on the shared executor. The task decodes each
 * page's encrypted thumbnail file with Glide at the requested width and a height scaled by
 * GenericConst.ISO_A4_RATIO, with Glide's memory and disk caches turned off. Two pages are joined
 * side by side into one spread, and the result is posted to the callback on the main thread.
 */
package com.melvarex.reader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import androidx.core.os.HandlerCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.utils.CachedThumbnailCallback;
import com.melvarex.viewer.utils.CachedThumbnailFetcher;
import com.tordarex.grimper.GenericMagDataHolder;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class DocumentThumbnailFetcher implements CachedThumbnailFetcher {
    private final GenericMagDataHolder genericMagDataHolder;

    public DocumentThumbnailFetcher() {
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
    }

    @Override
    public void loadBitmapForPageAtIndex(final int viewIndex, final int tileSize, CachedThumbnailCallback cachedThumbnailCallback) {
        // A view index with no pages returns at once, and the callback is never called.
        if (ReaderDataHolder.getReaderDataHolder().convertViewIndexToPageIndex(viewIndex).isEmpty())
            return;

        // The task receives the view index and tileSize as thumbWidth, and maps the index to pages
        // again when it runs.
        final LoadPageThumbTask task = new LoadPageThumbTask(viewIndex, tileSize, cachedThumbnailCallback);
        // The work runs on the shared holder's executor, because decoding blocks.
        genericMagDataHolder.getExecutor().execute(task);
    }

    private static class LoadPageThumbTask implements Runnable {
        private final int viewIndex;
        private final int thumbWidth;
        private final CachedThumbnailCallback cachedThumbnailCallback;
        private final GenericMagDataHolder genericMagDataHolder;

        private LoadPageThumbTask(int viewIndex, int thumbWidth, CachedThumbnailCallback cachedThumbnailCallback) {
            this.viewIndex = viewIndex;
            this.thumbWidth = thumbWidth;
            this.cachedThumbnailCallback = cachedThumbnailCallback;
            this.genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        }

        @Override
        public void run() {
            final ReaderDataHolder readerDataHolder = ReaderDataHolder.getReaderDataHolder();
            final List<Integer> pageIndexList = readerDataHolder.convertViewIndexToPageIndex(viewIndex);

            // An empty mapping at run time also ends the task without a callback.
            if (pageIndexList.isEmpty())
                return;

            final Bitmap bitmap;
            // One page gives a single thumbnail; otherwise only the first two pages form the
            // spread.
            if (pageIndexList.size() == 1) {
                bitmap = getBitmapForPath(readerDataHolder.getThumbnailPathAtIndex(pageIndexList.get(0)));
            } else {
                final Bitmap leftBitmap = getBitmapForPath(readerDataHolder.getThumbnailPathAtIndex(pageIndexList.get(0)));
                final Bitmap rightBitmap = getBitmapForPath(readerDataHolder.getThumbnailPathAtIndex(pageIndexList.get(1)));

                bitmap = combineTowImagesIntoOne(leftBitmap, rightBitmap);
            }

            // A null bitmap, when loading failed, is dropped here, so the caller hears nothing for
            // that index.
            HandlerCompat.createAsync(Looper.getMainLooper()).post(() -> {
                if (bitmap != null && cachedThumbnailCallback != null)
                    cachedThumbnailCallback.onBitmapLoaded(bitmap);
            });
        }

        private Bitmap getBitmapForPath(String path) {
            try {
                // The product is truncated by the int cast, and the pair is passed to override so
                // every page decodes to the same size.
                final int scaledHeight = (int) (thumbWidth * GenericConst.ISO_A4_RATIO);

                // submit().get() blocks this worker thread until Glide finishes, so this method
                // must not run on the main thread.
                return Glide.with(genericMagDataHolder).asBitmap().load(GenericFileUtils.readEncryptedBytesFromFile(new File(path)))
                        .apply(RequestOptions.skipMemoryCacheOf(true))
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                        .apply(new RequestOptions().override(thumbWidth, scaledHeight)).submit().get();
            } catch (ExecutionException | InterruptedException e) {
                // The failure is reported and null is returned; combineTowImagesIntoOne then
                // substitutes a white page or gives null.
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
                return null;
            }
        }

        private Bitmap combineTowImagesIntoOne(Bitmap leftImage, Bitmap rightImage) {
            // A missing side becomes a white RGB_565 copy of the other side, with the same size,
            // so the spread keeps two equal halves. When both sides are missing the result is
            // null.
            if (leftImage == null && rightImage != null) {
                leftImage = rightImage.copy(Bitmap.Config.RGB_565, true);
                leftImage.eraseColor(Color.WHITE);
            } else if (leftImage != null && rightImage == null) {
                rightImage = leftImage.copy(Bitmap.Config.RGB_565, true);
                rightImage.eraseColor(Color.WHITE);
            } else if (leftImage == null && rightImage == null) {
                return null;
            }

            final float leftImageAspectRatio = (float) leftImage.getHeight() / leftImage.getWidth();
            final float rightImageAspectRatio = (float) rightImage.getHeight() / rightImage.getWidth();

            final int width = leftImage.getWidth() + rightImage.getWidth();
            // The height comes from the image with the larger height-to-width ratio, not the
            // larger height. For left 200x280 (1.4) and right 200x300 (1.5) the canvas is 400x300.
            // For left 100x200 (2.0) and right 300x400 (1.33) it is 400x200, and the right image
            // is cut off at the bottom.
            final int height = leftImageAspectRatio > rightImageAspectRatio ? leftImage.getHeight() : rightImage.getHeight();

            final Bitmap comboBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas comboImage = new Canvas(comboBitmap);
            // The white fill shows below the shorter image.
            comboImage.drawColor(Color.WHITE);
            comboImage.drawBitmap(leftImage, 0f, 0f, null);
            comboImage.drawBitmap(rightImage, leftImage.getWidth(), 0f, null);
            // Both inputs are recycled after drawing and must not be used again.
            leftImage.recycle();
            rightImage.recycle();

            return comboBitmap;
        }
    }
}
