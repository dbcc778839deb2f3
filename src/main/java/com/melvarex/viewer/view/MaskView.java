/*
 * Shows a mask as an ImageView whose content depends on MaskProperties. A picture is loaded with
 * Glide from the enrichment folder. FromMag starts a BitmapExtractor on the thread pool to fill
 * the view from the page area under the zone. Any other content leaves the image empty.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.melvarex.viewer.core.AsyncTask;
import com.melvarex.viewer.model.MaskProperties;
import com.melvarex.viewer.model.PlacementZone;
import com.melvarex.viewer.model.ScaleType;
import com.melvarex.viewer.utils.BitmapExtractor;

import java.io.File;

/**
 * Mask enrichment: covers its zone with a picture of the enrichment folder, with the same zone of
 * the page itself (FromMag) or with its background colour only (empty).
 */
public class MaskView extends BaseEnrichmentView {
    private final ImageView imageView;

    public MaskView(Context context) {
        super(context);
        imageView = new ImageView(context);
        addView(imageView);
    }

    public void setMask(MaskProperties properties, PlacementZone placementZone, int pageIndex, String folderPath) {
        // ASPECT_FIT keeps the image's proportions inside the zone; any other scale type stretches
        // the image to fill it.
        imageView.setScaleType(properties.scaleType == ScaleType.ASPECT_FIT ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.FIT_XY);
        if (properties.maskContent == MaskProperties.MaskContent.FROM_PICTURE) {
            // The image name is appended to folderPath exactly as given.
            Glide.with(getContext().getApplicationContext()).load(new File(folderPath + properties.imageName)).into(imageView);
        } else if (properties.maskContent == MaskProperties.MaskContent.FROM_MAG) {
            // The extraction runs off the main thread and receives the zone and page index it has
            // to read.
            new BitmapExtractor(imageView, placementZone, pageIndex).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public ImageView getImageView() {
        return imageView;
    }
}
