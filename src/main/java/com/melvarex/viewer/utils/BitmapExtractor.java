/*
 * Renders a rectangular zone of one document page into an ImageView in the background, with the
 * zone given as fractions of the page size by a PlacementZone. It first publishes a quick crop of
 * the page's stored thumbnail, when that file exists and decodes. It then renders the same zone at
 * full page size through the shared PDF core, and that result replaces the preview. The ImageView
 * is held weakly, so results that arrive after the view is collected are skipped.
 */
package com.melvarex.viewer.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.widget.ImageView;

import com.melvarex.utils.GenericFileUtils;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.core.AsyncTask;
import com.melvarex.viewer.core.PDFCore;
import com.melvarex.viewer.model.PlacementZone;

import java.io.File;
import java.lang.ref.WeakReference;

public class BitmapExtractor extends AsyncTask<Void, Bitmap, Bitmap> {

    private final PDFCore core;
    private final PlacementZone placementZone;
    /**
     * The view is held through a weak reference so that a pending task does not keep it alive.
     */
    private final WeakReference<ImageView> imageViewReference;
    private final int pageNumber;

    public BitmapExtractor(ImageView mediaView, PlacementZone placementZone, int pageNumber) {
        this.placementZone = placementZone;
        this.imageViewReference = new WeakReference<>(mediaView);
        this.pageNumber = pageNumber;
        // The core is taken from the shared reader data holder at construction, so the task
        // renders from whatever the holder supplies at that moment.
        core = ReaderDataHolder.getReaderDataHolder().getPDFCore();
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        // The preview runs first so the view shows something during the slower full render. A null
        // preview is published too, and it is then ignored.
        Bitmap partialBitmap = extractEquivalentZoneFromThumbnail();
        publishProgress(partialBitmap);

        PointF pageSize = core.getSinglePageSize(pageNumber);
        int sourceWidth = (int) pageSize.x;
        int sourceHeight = (int) pageSize.y;

        // The zone is measured in page units. For example, a 600 x 800 page with originXFactor
        // 0.25 and widthFactor 0.5 gives originX 150 and a width of 300.
        int originX = Math.round((float) sourceWidth * placementZone.originXFactor);
        int originY = Math.round(pageSize.y * placementZone.originYFactor);
        int enrichmentWidth = Math.round((float) sourceWidth * placementZone.widthFactor);
        int enrichmentHeight = Math.round(pageSize.y * placementZone.heightFactor);

        // A zone too thin to round to a whole pixel would give an empty render size, so it is
        // drawn one pixel wide or tall instead.
        if (enrichmentWidth == 0) {
            enrichmentWidth = 1;
        }
        if (enrichmentHeight == 0) {
            enrichmentHeight = 1;
        }

        Bitmap.createBitmap(enrichmentWidth, enrichmentHeight, Bitmap.Config.ARGB_8888);

        // pageNumber is a document page, so it is rendered alone even when spreads are displayed.
        return core.drawSinglePage(pageNumber, sourceWidth, sourceHeight, originX, originY, enrichmentWidth, enrichmentHeight);
    }

    private Bitmap extractEquivalentZoneFromThumbnail() {
        String thumbnailPath = ReaderDataHolder.getReaderDataHolder().getThumbnailPathAtIndex(pageNumber);
        File thumbnailFile = new File(thumbnailPath);
        // Work with a thumbnail file if it exists
        if (thumbnailFile.exists() && thumbnailFile.canRead()) {
            // The reader saves thumbnails encrypted (GenericFileUtils.saveEncryptedBitmapToFile).
            byte[] thumbnailBytes = GenericFileUtils.readEncryptedBytesFromFile(thumbnailFile);
            // decodeByteArray returns null for bytes that are not a decodable image, which ends
            // the preview here.
            Bitmap thumbnailPicture = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);
            if (thumbnailPicture == null) {
                return null;
            }
            // The same factors are applied to the thumbnail's own dimensions, so the preview
            // covers the same zone at thumbnail resolution. A zone that rounds past the
            // thumbnail's edge, or to nothing, gets no preview.
            try {
                return Bitmap.createBitmap(thumbnailPicture,
                        Math.round((float) thumbnailPicture.getWidth() * placementZone.originXFactor),
                        Math.round((float) thumbnailPicture.getHeight() * placementZone.originYFactor),
                        Math.round((float) thumbnailPicture.getWidth() * placementZone.widthFactor),
                        Math.round((float) thumbnailPicture.getHeight() * placementZone.heightFactor));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Bitmap... values) {
        // Only null is checked here, because the publishProgress call above always passes exactly
        // one element.
        if (values != null) {
            setImageViewWithResultBitmap(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // The full render replaces the preview, and a null result leaves the preview in place.
        setImageViewWithResultBitmap(bitmap);
    }

    private void setImageViewWithResultBitmap(Bitmap resultBitmap) {
        if (resultBitmap != null && imageViewReference != null) {
            ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                imageView.setImageBitmap(resultBitmap);
            }
        }
    }
}
