/*
 * Binds an RssWebItemViewAdapter into a large card and exposes its comments button to the list
 * that hosts it. The host calls setUpCommentsButton with the row position and a shared click
 * listener, and fillViewWithData for the content. Both are needed on each bind because the card
 * may be recycled for another item. Views are looked up once in onFinishInflate, so both methods
 * need inflation to be complete.
 */
package com.melvarex.views.rss;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.card.MaterialCardView;
import com.melvarex.utils.ImageRequestListener;
import com.tordarex.grimper.R;

/**
 * Large web cell of the RSS feed: image on top, then title, subtitle, date and a comments button.
 */
public class RssLargeItemView extends MaterialCardView {
    private TextView titleTextView;
    private TextView subTitleTextView;
    private TextView timeTextView;
    private ImageView thumbImageView;
    private ImageView lockerImageView;
    private View commentsButton;

    public RssLargeItemView(Context context) {
        super(context);
    }

    public RssLargeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RssLargeItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        titleTextView = findViewById(R.id.title_text_view);
        subTitleTextView = findViewById(R.id.subtitle_text_view);
        timeTextView = findViewById(R.id.time_text_view);
        thumbImageView = findViewById(R.id.thumb_image_view);
        lockerImageView = findViewById(R.id.locker_image_view);
        commentsButton = findViewById(R.id.comments_button);
    }

    /**
     * The position is stored as the button's tag under R.string.view_tag_key, where RssFeedView
     * reads it back on click.
     */
    public void setUpCommentsButton(int position, View.OnClickListener onClickListener) {
        // Rewritten on every bind, so a recycled card reports its current position and not the one
        // it had before. A resource id is used as the key because View.setTag with a key requires
        // one.
        commentsButton.setTag(R.string.view_tag_key, position);
        commentsButton.setOnClickListener(onClickListener);
    }

    public void fillViewWithData(RssWebItemViewAdapter rssWebItemViewAdapter) {
        titleTextView.setText(rssWebItemViewAdapter.title);
        subTitleTextView.setText(rssWebItemViewAdapter.subTitle);
        timeTextView.setText(rssWebItemViewAdapter.time);
        lockerImageView.setVisibility(rssWebItemViewAdapter.isLockVisible ? VISIBLE : GONE);
        // Hidden with GONE so the row collapses when the item has no comments button.
        commentsButton.setVisibility(rssWebItemViewAdapter.isCommentsButtonVisible ? VISIBLE : GONE);

        // The placeholder shows while the image loads; centerCrop fills the thumbnail area and
        // crops what overflows it.
        Glide.with(getContext().getApplicationContext())
                .load(rssWebItemViewAdapter.imageUrl)
                .listener(new ImageRequestListener(getContext()))
                .apply(new RequestOptions().placeholder(R.drawable.square_placeholder).centerCrop())
                .into(thumbImageView);
    }
}
