/*
 * Shows a banner as two image views sharing the same bounds, a background and a foreground, each
 * filled from a URL with Glide. The children are looked up only in onFinishInflate, so the view
 * works when inflated from a layout that contains both ids; fillViewWithData defers loading so the
 * images can be requested at the views' measured size.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;
import com.tordarex.grimper.R;

/**
 * View class used to display a banner
 *
 */
public class BannerItemView extends ViewGroup {
    //UI references
    private ImageView backgroundImageView;
    private ImageView foregroundImageView;

    //Constructor
    public BannerItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BannerItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerItemView(Context context) {
        super(context);
    }

    //Overridden methods
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        backgroundImageView = findViewById(R.id.background_image_view);
        foregroundImageView = findViewById(R.id.foreground_image_view);
    }

    /**
     * Method used to fill view with data from adapter
     * @param bannerItemViewAdapter adapter used to get data
     */
    public void fillViewWithData(BannerItemViewAdapter bannerItemViewAdapter){
        // Posting defers the loads to a later message on the UI thread, by which time a pending
        // measure pass has normally given the image views the sizes that the Glide override reads.
        post(() -> {
            if (getContext() == null) {
                return;
            }

            loadImageAtUrlInImageView(bannerItemViewAdapter.backgroundImageUrl,backgroundImageView);
            loadImageAtUrlInImageView(bannerItemViewAdapter.foregroundImageUrl,foregroundImageView);
        });
    }

    /**
     * Method used to load image at given url in image view
     * @param url url where image is located
     * @param imageView image view used to display image
     */
    private void loadImageAtUrlInImageView(String url, ImageView imageView){
        // A URL that Utils.isEmptyString reports as empty leaves the image view untouched, so any
        // image it showed before stays.
        if (Utils.isEmptyString(url)) {
            return;
        }

        // The request is resized to the image view's measured width and height, fades in with the
        // fade_in animation, and passes the target image view to ImageRequestListener.
        Glide.with(getContext())
                .load(url)
                .listener(new ImageRequestListener(getContext()).withImageView(imageView))
                .apply(new RequestOptions().override(imageView.getMeasuredWidth(), imageView.getMeasuredHeight()))
                .transition(GenericTransitionOptions.with(R.anim.fade_in))
                .into(imageView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        int viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Both images are forced to the full size offered by the parent, whatever the spec modes
        // are.
        backgroundImageView.measure(MeasureSpec.makeMeasureSpec(viewWidth,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(viewHeight,MeasureSpec.EXACTLY));
        foregroundImageView.measure(MeasureSpec.makeMeasureSpec(viewWidth,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(viewHeight,MeasureSpec.EXACTLY));

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(viewWidth,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(viewHeight,MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Both children share the top-left origin and the same size, so they overlap exactly.
        backgroundImageView.layout(0,0,backgroundImageView.getMeasuredWidth(),backgroundImageView.getMeasuredHeight());
        foregroundImageView.layout(0,0,foregroundImageView.getMeasuredWidth(),foregroundImageView.getMeasuredHeight());
    }

    //Utils
    /**
     * Used to handle data used to fill view
     */
    public static class BannerItemViewAdapter {
        /**
         * Background image url
         */
        public String backgroundImageUrl;

        /**
         * Foreground image url
         */
        public String foregroundImageUrl;
    }
}
