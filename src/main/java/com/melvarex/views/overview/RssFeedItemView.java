/*
 * One article cell showing a title, a time, an optional lock icon and an optional image loaded
 * with Glide. Its child views are looked up in onFinishInflate, so the cell must come from a
 * layout and fillViewWithData must be called after inflation. RssFeedItemViewHolder wraps it for a
 * RecyclerView.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.melvarex.utils.Utils;
import com.melvarex.views.rss.RssWebItemViewAdapter;
import com.tordarex.grimper.R;

/**
 * Cell of an overview RSS module: image, title, time and lock
 */
public class RssFeedItemView extends LinearLayout {
    //UI references
    private ImageView imageView;
    private ImageView lockImageView;
    private TextView titleTextView;
    private TextView timeTextView;

    //Constructor
    public RssFeedItemView(Context context) {
        super(context);
    }

    public RssFeedItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RssFeedItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs only when the view is built from XML; a view created with new keeps these fields
        // null.
        imageView = findViewById(R.id.image_view);
        lockImageView = findViewById(R.id.locker_image_view);
        titleTextView = findViewById(R.id.title_text_view);
        timeTextView = findViewById(R.id.time_text_view);
    }

    /**
     * Method used to fill view with data from adapter
     * @param rssWebItemViewAdapter adapter used to get data
     */
    public void fillViewWithData(RssWebItemViewAdapter rssWebItemViewAdapter) {
        titleTextView.setText(rssWebItemViewAdapter.title);
        timeTextView.setText(rssWebItemViewAdapter.time);
        // GONE rather than INVISIBLE, so a hidden lock takes no space.
        lockImageView.setVisibility(rssWebItemViewAdapter.isLockVisible ? View.VISIBLE : View.GONE);

        if (Utils.isEmptyString(rssWebItemViewAdapter.imageUrl)) {
            // Clearing cancels any pending load for this view, so a reused cell does not receive
            // an earlier article's image after it has been hidden.
            Glide.with(getContext()).clear(imageView);
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            // centerCrop fills the image view and trims whatever overflows.
            Glide.with(getContext()).load(rssWebItemViewAdapter.imageUrl).centerCrop().into(imageView);
        }
    }

    //Utils
    public static class RssFeedItemViewHolder extends RecyclerView.ViewHolder {

        public RssFeedItemViewHolder(@NonNull RssFeedItemView itemView) {
            super(itemView);
        }

        public RssFeedItemView getRssFeedItemView() {
            // The constructor accepts only an RssFeedItemView, so this cast always holds.
            return (RssFeedItemView) itemView;
        }
    }
}
