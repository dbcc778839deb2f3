package com.melvarex.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.melvarex.actions.MonitoringManager;

import java.lang.ref.WeakReference;

/**
 * Reports images that fail to load to the monitoring service. Both callbacks return false so Glide
 * still updates the target.
 */
public class ImageRequestListener implements RequestListener<Drawable> {

    private final Context context;
    private WeakReference<ImageView> imageViewWeakReference = new WeakReference<>(null);
    private Runnable onSuccessAction;

    public ImageRequestListener(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The image view is shown once its image is loaded and hidden when loading fails.
     */
    public ImageRequestListener withImageView(ImageView imageView) {
        this.imageViewWeakReference = new WeakReference<>(imageView);
        return this;
    }

    public ImageRequestListener withOnSuccessAction(Runnable onSuccessAction) {
        this.onSuccessAction = onSuccessAction;
        return this;
    }

    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        ImageView imageView = imageViewWeakReference.get();
        if (imageView != null) {
            imageView.setVisibility(View.INVISIBLE);
        }
        // Byte arrays (local encrypted thumbnails) are not worth a monitoring message.
        if (model instanceof String) {
            MonitoringManager.sendMonitoringMessage(context, MonitoringManager.MonitoringActionType.IMAGE_UNREACHABLE_ERROR, (String) model);
        }
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        ImageView imageView = imageViewWeakReference.get();
        if (imageView != null) {
            imageView.setVisibility(View.VISIBLE);
        }
        if (onSuccessAction != null) {
            onSuccessAction.run();
        }
        return false;
    }
}
