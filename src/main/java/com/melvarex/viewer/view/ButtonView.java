/*
 * Shows a tappable image button inside a ShapedImageView child. When the button is checkable, a
 * single tap flips a checked state, swaps between the default and clicked images and notifies
 * onButtonChecked. Otherwise a tap reports onButtonClicked with the view's tag. Images load
 * through Glide with memory and disk caching turned off. For shapes other than a rectangle,
 * activation moves the background colour into the shaped child.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.Checkable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.viewer.model.PlacementZone;
import com.melvarex.viewer.view.widget.ShapedImageView;

import java.io.File;

public class ButtonView extends BaseEnrichmentView implements Checkable {
    private final ShapedImageView shapedImageView;
    private String defaultStateImagePath;
    private String clickedStateImagePath;
    private OnButtonViewEventListener onButtonViewEventListener;
    private boolean isCheckable;
    private boolean checked;
    private PlacementZone.ZoneShape zoneShape;

    public ButtonView(Context context) {
        super(context);
        // The base class's onLayout raises this child above any other children.
        shapedImageView = new ShapedImageView(getContext());
        addView(shapedImageView);
    }

    @Override
    void onSingleTapOccurred() {
        if (isCheckable) {
            setChecked(!checked);
        } else {
            // A listener and a tag must both be set before a non-checkable button is tapped.
            onButtonViewEventListener.onButtonClicked(getTag().toString());
        }
    }

    public ShapedImageView getShapedImageView() {
        return shapedImageView;
    }

    public void setDefaultStateImagePath(String defaultStateImagePath) {
        this.defaultStateImagePath = defaultStateImagePath;
        // This image loads right away, while the clicked image is only stored until the checked
        // state changes.
        loadImageAtFilepath(defaultStateImagePath);
    }

    private void loadImageAtFilepath(String defaultStateImagePath) {
        // The load is posted to the view's queue and bound to the application context. With both
        // caches skipped, each swap reads the file again.
        ButtonView.this.post(() -> Glide.with(getContext().getApplicationContext())
                .load(new File(defaultStateImagePath))
                .apply(RequestOptions.skipMemoryCacheOf(true))
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .into(shapedImageView));
    }

    public void setZoneShape(PlacementZone.ZoneShape zoneShape) {
        this.zoneShape = zoneShape;
        shapedImageView.setZoneShape(zoneShape);
    }

    public void setClickedStateImagePath(String clickedStateImagePath) {
        this.clickedStateImagePath = clickedStateImagePath;
    }

    @Override
    public void activate() {
        super.activate();
        // A null shape also takes this branch. The colour goes to the shaped child and the
        // container's own background is cleared, so only the child draws it.
        if (zoneShape != PlacementZone.ZoneShape.RECTANGLE) {
            shapedImageView.drawShapeWithBackgroundColor(enrichmentViewAdapter.backgroundColor);
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void setCheckable(boolean checkable) {
        isCheckable = checkable;
    }

    @Override
    public void toggle() {
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public boolean isLayoutMaskable() {
        return false;
    }

    @Override
    public void setChecked(boolean checked) {
        // The listener is notified even when checked is unchanged, and a tag is required whenever
        // a listener is set.
        this.checked = checked;
        if (this.checked) {
            loadImageAtFilepath(clickedStateImagePath);
        } else {
            loadImageAtFilepath(defaultStateImagePath);
        }
        if (onButtonViewEventListener != null) {
            onButtonViewEventListener.onButtonChecked(getTag().toString(), checked);
        }
    }

    @Override
    public void setRotation(float rotation) {
        // Only the image child is rotated; the container's own rotation is left unchanged.
        shapedImageView.setRotation(rotation);
    }

    /**
     * This reports a click without a tap and without touching the checked state, and it does
     * nothing when no listener is set.
     */
    public void activateAsSlave() {
        if (onButtonViewEventListener != null) {
            onButtonViewEventListener.onButtonClicked(getTag().toString());
        }
    }

    public void setOnButtonViewEventListener(OnButtonViewEventListener onButtonViewEventListener) {
        this.onButtonViewEventListener = onButtonViewEventListener;
    }

    /**
     * Labels are the text of the view's tag.
     */
    public interface OnButtonViewEventListener {
        void onButtonClicked(String label);

        void onButtonChecked(String label, boolean checked);
    }
}
