/*
 * One slideshow page whose single image view, found once in onFinishInflate, receives an extract
 * through Glide, with the small thumbnail shown first.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.melvarex.utils.Utils;
import com.tordarex.grimper.R;

/**
 * One page of the extracts slideshow. Root of extract_page_layout.
 */
public class ExtractPageView extends FrameLayout {

    private ImageView extractImageView;

    public ExtractPageView(Context context) {
        super(context);
    }

    public ExtractPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtractPageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        extractImageView = findViewById(R.id.extract_image_view);
    }

    /**
     * Shows the small thumbnail while the HD extract loads.
     */
    public void loadCover(String thumbUrl, String extractUrl) {
        // With no extract URL, only the thumbnail is loaded, and it becomes the final image.
        if (Utils.isEmptyString(extractUrl)) {
            Glide.with(getContext()).load(thumbUrl).into(extractImageView);
            return;
        }

        // The thumbnail request runs alongside the main one and is shown until the extract
        // arrives; call this only after inflation has set extractImageView.
        Glide.with(getContext())
                .load(extractUrl)
                .thumbnail(Glide.with(getContext()).load(thumbUrl))
                .into(extractImageView);
    }
}
