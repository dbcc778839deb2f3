package com.melvarex.fcframework.views;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.fcframework.R;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Must be inflated from XML: the close_button and background_image_view children are only looked
 * up in onFinishInflate. The background fills the view and the close button keeps its own size in
 * the top right corner. Example: width 1080, button 96, no padding gives the button left 936,
 * right 1032, top 48.
 */
public class InterstitialView extends ViewGroup {
    /**
     * A weak reference, so this view does not keep the callback alive; clicks are dropped once it
     * is cleared.
     */
    private WeakReference<InterstitialViewCallback> interstitialViewCallbackWeakReference;
    private ImageView backgroundImageView;
    private ImageView closeButton;

    // default constructor(s)
    public InterstitialView(Context context) {
        super(context);
    }

    /**
     * Constructor used by LayoutInflater to create an InterstitialView
     *
     * @param context
     * @param attrs
     */
    public InterstitialView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor used by LayoutInflater to create an InterstitialView
     *
     * @param context
     * @param attrs
     * @param defStyleAttr
     */
    public InterstitialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // get the background view
        backgroundImageView = findViewById(R.id.background_image_view);
        // findViewById returns null if the layout lacks this id, which makes this call throw. The
        // listener field is set during construction, so it is not null here.
        backgroundImageView.setOnClickListener(onClickListener);
        // get the close button
        closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(onClickListener);
        // no delegate yet
        this.interstitialViewCallbackWeakReference = new WeakReference<>(null);
        // Only on API 35 and above are system bar insets turned into padding. Below that the
        // padding stays as inflated. The padding only moves the close button, because the
        // background is laid out over the full bounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(InterstitialView.this, (view, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

                // Apply the system bar insets as paddings to the view.
                view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                // Returned unconsumed so the children still receive the insets.
                return insets;
            });
        }
    }


    // called when the close button or the background is clicked
    private final OnClickListener onClickListener = v -> {
        // check if delegate is set
        if (interstitialViewCallbackWeakReference.get() != null) {
            // close button?
            if (v.getId() == R.id.close_button) {
                // notify delegate
                interstitialViewCallbackWeakReference.get().onCloseButtonClicked();
            }
            // click on background ?
            else if (v.getId() == R.id.background_image_view) {
                // notify delegate
                interstitialViewCallbackWeakReference.get().onBackgroundClicked();
            }
        }
    };

    /**
     * Define the delegate for close event
     *
     * @param callback, the delegate
     */
    public void setInterstitialViewCallback(InterstitialViewCallback callback) {
        // A null callback is allowed; clicks are then ignored.
        this.interstitialViewCallbackWeakReference = new WeakReference<>(callback);
    }

    /**
     * Update the view with interstitial object
     *
     * @param data The InterstitialViewAdapter object used to fill the background image
     */
    public void fillViewWithData(InterstitialViewAdapter data) {
        // are we in portrait mode ?
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // build image with portrait data
            loadImageFromFilePath(data.portraitFilePath);
        } else {
            // otherwise use landscape data
            loadImageFromFilePath(data.landscapeFilePath);
        }
    }

    /**
     * Utility to load an image from a file path, without caching and downsampled to the view size
     *
     * @param filePath
     */
    private void loadImageFromFilePath(String filePath) {
        // post runs the request later on the UI thread, normally after measuring, so the override
        // size is the background's measured size. The application context keeps the load from
        // being tied to an activity. Both caches are skipped, so the file is decoded from disk on
        // every call. A null path throws from the File constructor inside the posted runnable.
        post(() -> Glide.with(getContext().getApplicationContext())
                .load(new File(filePath))
                .apply(RequestOptions.skipMemoryCacheOf(true))
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .apply(new RequestOptions()
                        .override(backgroundImageView.getMeasuredWidth(), backgroundImageView.getMeasuredHeight()))
                .into(backgroundImageView));
    }

    /**
     * Determines the size of InterstitialView and also how much size each of the sub-views will consume.
     * !! WARNING: You must always ensure that this method is called BEFORE this.onLayout(...)
     *
     * @param widthMeasureSpec, the width provided by the parent
     * @param heightMeasureSpec, the height provided by the parent
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // get the dimensions provided by the parent
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Sizes are taken whatever the spec mode is, so an UNSPECIFIED parent can produce 0.
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // let the close button take its own size
        int maxCloseButtonMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // UNSPECIFIED lets the button measure to its own content size.
        closeButton.measure(maxCloseButtonMeasureSpec, maxCloseButtonMeasureSpec);
        // define the dimensions of background view, will be at max the size provided
        backgroundImageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        // set final measured view size, its size will be the size provided by the parent
        setMeasuredDimension(width, height);
    }

    /**
     * Determines the position and size of sub-views.
     * This method is called ONLY when something in the layout hierarchy has changed.
     *
     * @param changed, indicates whether the layout hierarchy has changed, so that this.onLayout should be called
     * @param l, the left value for defining InterstitialView positions
     * @param t, the top value for defining InterstitialView positions
     * @param r, the right value for defining InterstitialView positions
     * @param b, the bottom value for defining InterstitialView positions
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // update the position of content background
        // get the container width
        int backgroundImageWidth = r - l;
        // calculate a centered left position
        int backgroundImageLeft = (backgroundImageWidth - backgroundImageView.getMeasuredWidth()) / 2;
        // get the container height
        int backgroundImageHeight = b - t;
        // calculate a centered top position
        int backgroundImageTop = (backgroundImageHeight - backgroundImageView.getMeasuredHeight()) / 2;
        // move content background
        backgroundImageView.layout(backgroundImageLeft, backgroundImageTop, backgroundImageLeft + backgroundImageView.getMeasuredWidth(), backgroundImageTop + backgroundImageView.getMeasuredHeight());
        // close button sits in the top right corner
        // offset from the right edge by half a button width
        int closeButtonRight = backgroundImageWidth - (closeButton.getMeasuredWidth() / 2) - getPaddingRight();
        // given a size for close button
        int closeButtonLeft = closeButtonRight - closeButton.getMeasuredWidth();
        // offset from the top by half a button height
        int closeButtonTop = getPaddingTop() + (closeButton.getMeasuredHeight() / 2);
        // given a height for close button
        int closeButtonBottom = closeButtonTop + closeButton.getMeasuredHeight();
        // move close button
        closeButton.layout(closeButtonLeft, closeButtonTop, closeButtonRight, closeButtonBottom);
    }

    /**
     * Utility callback interface
     */
    public interface InterstitialViewCallback {
        /**
         * Called only while the callback is still referenced.
         */
        void onCloseButtonClicked();

        void onBackgroundClicked();
    }

    /**
     * Utility data object
     */
    public static class InterstitialViewAdapter {
        /**
         * Only the path that matches the orientation when fillViewWithData runs is loaded.
         */
        public String portraitFilePath;
        public String landscapeFilePath;
    }
}
