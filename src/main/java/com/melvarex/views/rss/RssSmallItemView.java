/*
 * Binds an RssWebItemViewAdapter into a compact card. It uses the title, date, lock flag and image
 * URL, and leaves subTitle and isCommentsButtonVisible unused. Views are found once in
 * onFinishInflate, so fillViewWithData needs inflation done; it is called again for each item the
 * card is recycled for.
 */
package com.melvarex.views.rss;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.card.MaterialCardView;
import com.melvarex.utils.ImageRequestListener;
import com.tordarex.grimper.R;

/**
 * Small web cell of the RSS feed: thumbnail on the left, title and date on the right.
 */
public class RssSmallItemView extends MaterialCardView {
    private TextView titleTextView;
    private TextView timeTextView;
    private ImageView thumbImageView;
    private ImageView lockerImageView;

    public RssSmallItemView(Context context) {
        super(context);
    }

    public RssSmallItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RssSmallItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        titleTextView = findViewById(R.id.title_text_view);
        timeTextView = findViewById(R.id.time_text_view);
        thumbImageView = findViewById(R.id.thumb_image_view);
        lockerImageView = findViewById(R.id.locker_image_view);
    }

    public void fillViewWithData(RssWebItemViewAdapter rssWebItemViewAdapter) {
        titleTextView.setText(rssWebItemViewAdapter.title);
        timeTextView.setText(rssWebItemViewAdapter.time);
        // Set on each bind so a recycled card never keeps the lock of a former item.
        lockerImageView.setVisibility(rssWebItemViewAdapter.isLockVisible ? VISIBLE : GONE);

        // Same request as the large cell: the placeholder shows while loading, then the image is
        // center-cropped into the thumbnail.
        Glide.with(getContext().getApplicationContext())
                .load(rssWebItemViewAdapter.imageUrl)
                .listener(new ImageRequestListener(getContext()))
                .apply(new RequestOptions().placeholder(R.drawable.square_placeholder).centerCrop())
                .into(thumbImageView);
    }
}
