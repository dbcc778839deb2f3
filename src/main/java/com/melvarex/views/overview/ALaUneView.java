/*
 * Shows one featured cover with its rubric name, cover name, a color triangle and a layer view,
 * all from a layout inflated by every constructor. bindAdapterToView pushes an ALaUneViewAdapter
 * into the child views and then starts the image load. The load uses the small URL when the HD URL
 * is empty, and adds thumbnail and error requests when their URLs are set. Taps on the cover reach
 * the owner through a weakly held callback, so they do nothing once the owner is collected or if
 * no callback was set.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.signature.ObjectKey;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.TriangleView;
import com.tordarex.grimper.R;

import java.lang.ref.WeakReference;

/**
 * View used to display the featured issue ("A la une") of the overview
 */
public class ALaUneView extends LinearLayout {
    //UI references
    private TextView rubricNameTextView;
    private ImageView coverImageView;
    private CoverLayerView coverLayerView;
    private TriangleView triangleView;
    private TextView coverNameTextView;

    /**
     * Starts as an empty reference, so get() returns null and clicks are dropped until a callback
     * is set.
     */
    private WeakReference<ALaUneViewCallback> aLaUneViewCallbackWeakReference = new WeakReference<>(null);

    //Constructor
    public ALaUneView(Context context) {
        super(context);
        initView();
    }

    public ALaUneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ALaUneView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Method used to inflate the view
     */
    private void initView() {
        setOrientation(VERTICAL);
        // Attaches the layout to this view so the findViewById calls below find the inflated
        // children; this must run before any field is used.
        LayoutInflater.from(getContext()).inflate(R.layout.overview_a_la_une_layout, this, true);
        rubricNameTextView = findViewById(R.id.rubric_name_text_view);
        coverImageView = findViewById(R.id.cover_image_view);
        coverLayerView = findViewById(R.id.cover_layer_view);
        triangleView = findViewById(R.id.triangle_view);
        coverNameTextView = findViewById(R.id.cover_name_text_view);

        // Only the cover image is clickable. The callback is read at click time, so a later setter
        // call takes effect.
        coverImageView.setOnClickListener(view -> {
            ALaUneViewCallback aLaUneViewCallback = aLaUneViewCallbackWeakReference.get();
            if (aLaUneViewCallback != null) {
                aLaUneViewCallback.onALaUneClicked();
            }
        });
    }

    //Public interface
    /**
     * The callback is held weakly: the owner must keep it
     * @param aLaUneViewCallback callback used when the cover is clicked
     */
    public void setALaUneViewCallback(ALaUneViewCallback aLaUneViewCallback) {
        aLaUneViewCallbackWeakReference = new WeakReference<>(aLaUneViewCallback);
    }

    /**
     * Exposes the layer view so the owner can update it outside bindAdapterToView.
     */
    public CoverLayerView getCoverLayerView() {
        return coverLayerView;
    }

    /**
     * Method used to fill view with data from adapter
     * @param aLaUneViewAdapter adapter used to get data
     */
    public void bindAdapterToView(ALaUneViewAdapter aLaUneViewAdapter) {
        rubricNameTextView.setText(aLaUneViewAdapter.rubricName);
        coverNameTextView.setText(aLaUneViewAdapter.coverName);
        setContentDescription(aLaUneViewAdapter.accessibilityDescription);
        coverImageView.setContentDescription(aLaUneViewAdapter.accessibilityDescription);

        // A null layer adapter leaves the layer showing its earlier content, unlike the triangle,
        // which a null adapter clears.
        if (aLaUneViewAdapter.coverLayerViewAdapter != null) {
            coverLayerView.fillViewWithData(aLaUneViewAdapter.coverLayerViewAdapter);
        }

        triangleView.fillViewWithData(aLaUneViewAdapter.triangleViewAdapter);

        // Runs last, after the text and overlays are set.
        loadCover(aLaUneViewAdapter);
    }

    /**
     * Loads the HD cover, showing the small one meanwhile and the spare one on error
     */
    private void loadCover(ALaUneViewAdapter aLaUneViewAdapter) {
        // Example: with coverUrl empty and placeHolderUrl "p", "p" becomes the main image. With
        // both empty, the image is cleared and no request is made.
        String coverUrl = Utils.isEmptyString(aLaUneViewAdapter.coverUrl) ? aLaUneViewAdapter.placeHolderUrl : aLaUneViewAdapter.coverUrl;
        if (Utils.isEmptyString(coverUrl)) {
            coverImageView.setImageDrawable(null);
            return;
        }

        // The timestamp becomes part of Glide's cache key, so a new timestamp for the same URL
        // fetches the image again instead of serving the cached copy.
        ObjectKey signature = new ObjectKey(aLaUneViewAdapter.coverTimestamp);
        RequestBuilder<Drawable> requestBuilder = Glide.with(getContext()).load(coverUrl).signature(signature);
        // The thumbnail request loads the small image alongside the main one and shows it until
        // the main one arrives. When the main URL is already the placeholder, both requests target
        // the same URL.
        if (!Utils.isEmptyString(aLaUneViewAdapter.placeHolderUrl)) {
            requestBuilder = requestBuilder.thumbnail(Glide.with(getContext()).load(aLaUneViewAdapter.placeHolderUrl).signature(signature));
        }
        // The error request runs only if the main load fails.
        if (!Utils.isEmptyString(aLaUneViewAdapter.coverSpareUrl)) {
            requestBuilder = requestBuilder.error(Glide.with(getContext()).load(aLaUneViewAdapter.coverSpareUrl).signature(signature));
        }
        // into binds the request to the ImageView and replaces any earlier request made for it.
        requestBuilder.into(coverImageView);
    }

    //Utils
    /**
     * Interface used to give clicks to the owner
     */
    public interface ALaUneViewCallback {
        void onALaUneClicked();
    }

    /**
     * Class used to regroup data given to the view
     */
    public static class ALaUneViewAdapter {
        public String rubricName;
        public String coverUrl;
        public String placeHolderUrl;
        public String coverSpareUrl;
        public long coverTimestamp;
        public CoverLayerView.CoverLayerViewAdapter coverLayerViewAdapter;
        /**
         * Not read anywhere in this file.
         */
        public String color;
        public TriangleView.TriangleViewAdapter triangleViewAdapter;
        public String coverName;
        public String accessibilityDescription;
    }
}
