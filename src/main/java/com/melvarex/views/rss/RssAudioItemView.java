/*
 * Shows one audio feed entry as a card: title, subtitle, square thumbnail, an optional lock badge,
 * a play/pause button with a podcast icon and duration under it, and a time label. onFinishInflate
 * finds the children and wires the play button, so it must run before fillViewWithData, which
 * copies an RssAudioItemViewAdapter's fields into those children and keeps a weak reference to its
 * callback. onMeasure and onLayout size and place every child by hand from the width the parent
 * offers. A tap on the play button sends the view's tag, parsed as an int index, to the callback
 * as a play or a pause, chosen by the adapter's isPlaying flag.
 */
package com.melvarex.views.rss;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;
import com.google.android.material.card.MaterialCardView;
import com.tordarex.grimper.R;

import java.lang.ref.WeakReference;

/**
 * Custom view used for audio rss items in the RSS feed.
 */
public class RssAudioItemView extends MaterialCardView {
    private TextView titleTextView;
    private TextView subTitleTextView;
    private ImageView thumbImageView;
    private ImageView lockerImageView;
    private ImageView playImageView;
    private ImageView podcastImageView;
    private TextView durationTextView;
    private TextView timeTextView;

    private RssAudioItemViewAdapter rssAudioItemViewAdapter;
    /**
     * Held weakly so this view does not keep the callback alive; onFinishInflate creates it empty
     * and each fillViewWithData replaces it.
     */
    private WeakReference<RssAudioItemViewCallback> rssAudioItemViewCallbackWeakReference;

    private final OnClickListener onClickListener = view -> {
        // A tap before any callback is set, or after the callback has been collected, is ignored.
        if (rssAudioItemViewCallbackWeakReference.get() == null) {
            return;
        }

        // The choice reads isPlaying from the adapter last filled in, not the current icon, so the
        // owner must refill the view to switch between play and pause.
        if (rssAudioItemViewAdapter.isPlaying) {
            // The index is the view's tag under view_tag_key; Integer.parseInt throws
            // NumberFormatException unless the tag's text is a whole number.
            rssAudioItemViewCallbackWeakReference.get().onPauseButtonClicked(Integer.parseInt(this.getTag(R.string.view_tag_key).toString()));
        } else {
            rssAudioItemViewCallbackWeakReference.get().onPlayButtonClicked(Integer.parseInt(this.getTag(R.string.view_tag_key).toString()));
        }
    };

    public RssAudioItemView(Context context) {
        super(context);
    }

    public RssAudioItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RssAudioItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        titleTextView = findViewById(R.id.title_text_view);
        subTitleTextView = findViewById(R.id.subtitle_text_view);
        thumbImageView = findViewById(R.id.thumb_image_view);
        lockerImageView = findViewById(R.id.locker_image_view);
        playImageView = findViewById(R.id.play_image_view);
        this.playImageView.setOnClickListener(onClickListener);
        podcastImageView = findViewById(R.id.podcast_image_view);
        durationTextView = findViewById(R.id.duration_text_view);
        timeTextView = findViewById(R.id.time_text_view);

        // Starts with an empty reference so the click listener can call get() before any adapter
        // has been filled in.
        rssAudioItemViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Fill the view with data.
     *
     * @param rssAudioItemViewAdapter adapter of the view
     */
    public void fillViewWithData(RssAudioItemViewAdapter rssAudioItemViewAdapter) {
        // Stored so later taps read this adapter's isPlaying. The thumbnail load below is posted
        // so it runs after layout, when thumbImageView's measured size is ready to pass to
        // override.
        this.rssAudioItemViewAdapter = rssAudioItemViewAdapter;
        this.titleTextView.setText(rssAudioItemViewAdapter.title);
        this.subTitleTextView.setText(rssAudioItemViewAdapter.subTitle);

        // load image
        post(() -> Glide.with(getContext().getApplicationContext())
                .load(rssAudioItemViewAdapter.imageUrl)
                .listener(new ImageRequestListener(getContext()))
                .apply(new RequestOptions()
                        .placeholder(R.drawable.square_placeholder)
                        .override(thumbImageView.getMeasuredWidth(), thumbImageView.getMeasuredHeight()))
                .into(thumbImageView));

        // GONE also makes onMeasure and onLayout skip the badge, since both check for VISIBLE.
        if (rssAudioItemViewAdapter.isLockVisible) {
            lockerImageView.setVisibility(VISIBLE);
        } else {
            lockerImageView.setVisibility(GONE);
        }

        // The same isPlaying flag decides which callback method a tap on this button calls.
        if (rssAudioItemViewAdapter.isPlaying) {
            playImageView.setImageResource(R.drawable.ic_rss_media_pause);
        } else {
            playImageView.setImageResource(R.drawable.ic_rss_media_play);
        }

        durationTextView.setText(rssAudioItemViewAdapter.duration);
        timeTextView.setText(rssAudioItemViewAdapter.time);

        // Replaced on every fill, so a recycled view reports to the callback of the adapter it
        // shows now.
        rssAudioItemViewCallbackWeakReference = new WeakReference<>(rssAudioItemViewAdapter.rssAudioItemViewCallback);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Every size below comes from this width. For example, with a width of 1000 px the title
        // gets at most 900 px and the thumbnail exactly 300 by 300.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The title's width is capped at 90% of the card; its height is left unbounded.
        int widthLayoutSpec = MeasureSpec.makeMeasureSpec(width * 9 / 10, MeasureSpec.AT_MOST);
        int heightLayoutSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        // measure title
        this.titleTextView.measure(widthLayoutSpec, heightLayoutSpec);

        // measure thumbnail image view
        widthLayoutSpec = MeasureSpec.makeMeasureSpec((width * 3) / 10, MeasureSpec.EXACTLY);
        // The thumbnail is a square whose side is 30% of the width.
        heightLayoutSpec = MeasureSpec.makeMeasureSpec((width * 3) / 10, MeasureSpec.EXACTLY);
        this.thumbImageView.measure(widthLayoutSpec, heightLayoutSpec);

        // measure locker image, if necessary
        if (this.lockerImageView.getVisibility() == VISIBLE) {
            // The badge is exactly 30dp wide and at most 30dp high.
            widthLayoutSpec = MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY);
            heightLayoutSpec = MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.AT_MOST);
            this.lockerImageView.measure(widthLayoutSpec, heightLayoutSpec);
        }

        // measure play image view
        widthLayoutSpec = MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 45), MeasureSpec.EXACTLY);
        // The play button is exactly 45dp wide and at most 45dp high.
        heightLayoutSpec = MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 45), MeasureSpec.AT_MOST);
        this.playImageView.measure(widthLayoutSpec, heightLayoutSpec);

        // measure podcast image view
        widthLayoutSpec = MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 25), MeasureSpec.EXACTLY);
        // The podcast icon is exactly 25dp wide and at most 20dp high.
        heightLayoutSpec = MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 20), MeasureSpec.AT_MOST);
        this.podcastImageView.measure(widthLayoutSpec, heightLayoutSpec);

        // Duration and time are measured with no limit, so they take their natural text size.
        widthLayoutSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        heightLayoutSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // measure duration
        this.durationTextView.measure(widthLayoutSpec, heightLayoutSpec);

        // measure subtitle
        widthLayoutSpec = MeasureSpec.makeMeasureSpec(width - (this.thumbImageView.getMeasuredWidth() + this.playImageView.getMeasuredWidth() + Utils.convertDpToPx(getContext(), 40)),
                MeasureSpec.AT_MOST);
        // The subtitle's width, set above, is at most what is left after the thumbnail, the play
        // button and 40dp of margins: with width 1000, thumbnail 300, and 45dp and 40dp coming to
        // 90 and 80 px, that is 530.
        heightLayoutSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        this.subTitleTextView.measure(widthLayoutSpec, heightLayoutSpec);

        widthLayoutSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        heightLayoutSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // measure time
        this.timeTextView.measure(widthLayoutSpec, heightLayoutSpec);

        // measure self
        widthLayoutSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        // The height adds title, thumbnail and 40dp and leaves out the subtitle, time and play
        // column. For example, 60 + 300 + 80 gives 440.
        heightLayoutSpec = MeasureSpec.makeMeasureSpec(this.titleTextView.getMeasuredHeight() + this.thumbImageView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 40), MeasureSpec.EXACTLY);
        this.setMeasuredDimension(widthLayoutSpec, heightLayoutSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children are placed relative to this view's own top-left corner, so only the width and
        // height are kept from the passed edges.
        int width = right - left;
        int height = bottom - top;

        // layout title
        left = Utils.convertDpToPx(getContext(), 10);
        // The title sits 10dp in from the left and top edges.
        top = Utils.convertDpToPx(getContext(), 10);
        right = left + this.titleTextView.getMeasuredWidth();
        bottom = top + this.titleTextView.getMeasuredHeight();

        this.titleTextView.layout(left, top, right, bottom);

        // layout thumb image
        left = Utils.convertDpToPx(getContext(), 10);
        // The thumbnail is 15dp below the title; with the 10dp top inset, the 40dp added in
        // onMeasure leaves 15dp below the thumbnail.
        top = this.titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
        right = left + this.thumbImageView.getMeasuredWidth();
        bottom = top + this.thumbImageView.getMeasuredHeight();

        this.thumbImageView.layout(left, top, right, bottom);

        if (this.lockerImageView.getVisibility() == VISIBLE) {
            // layout locker image view
            right = this.thumbImageView.getRight();
            // The badge is pinned to the thumbnail's bottom-right corner.
            left = right - this.lockerImageView.getMeasuredWidth();
            bottom = this.thumbImageView.getBottom();
            top = bottom - this.lockerImageView.getMeasuredHeight();

            this.lockerImageView.layout(left, top, right, bottom);
        }

        // layout subtitle
        left = this.thumbImageView.getRight() + Utils.convertDpToPx(getContext(), 10);
        // The subtitle lines up with the thumbnail's top edge, 10dp to its right.
        top = this.thumbImageView.getTop();
        right = left + this.subTitleTextView.getMeasuredWidth();
        bottom = top + this.subTitleTextView.getMeasuredHeight();

        this.subTitleTextView.layout(left, top, right, bottom);

        // layout play image view
        right = width - Utils.convertDpToPx(getContext(), 10);
        left = right - this.playImageView.getMeasuredWidth();
        // The play button is centred vertically on the whole card. For example, with height 440
        // and a 90 px button, top is 175.
        top = (height - this.playImageView.getMeasuredHeight()) / 2;
        bottom = top + this.playImageView.getMeasuredHeight();

        this.playImageView.layout(left, top, right, bottom);

        // layout podcast image view
        left = this.playImageView.getLeft() + (this.playImageView.getMeasuredWidth() - this.podcastImageView.getMeasuredWidth()) / 2;
        // The podcast icon sits directly under the play button, centred by half the width
        // difference: with widths 90 and 50, it is offset by 20.
        top = this.playImageView.getBottom();
        right = left + this.podcastImageView.getMeasuredWidth();
        bottom = top + this.podcastImageView.getMeasuredHeight();

        this.podcastImageView.layout(left, top, right, bottom);

        // layout duration
        left = this.playImageView.getLeft() + (this.playImageView.getMeasuredWidth() - this.durationTextView.getMeasuredWidth()) / 2;
        // Duration sits under the podcast icon and is centred on the play button the same way;
        // text wider than the button extends past its left edge.
        top = this.podcastImageView.getBottom();
        right = left + this.durationTextView.getMeasuredWidth();
        bottom = top + this.durationTextView.getMeasuredHeight();

        this.durationTextView.layout(left, top, right, bottom);

        // layout time
        left = this.subTitleTextView.getLeft();
        // Time is 10dp below the subtitle and shares its left edge.
        top = this.subTitleTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
        right = left + this.timeTextView.getMeasuredWidth();
        bottom = top + this.timeTextView.getMeasuredHeight();

        this.timeTextView.layout(left, top, right, bottom);
    }

    /**
     * Adapter used to fill the view.
     */
    public static class RssAudioItemViewAdapter extends RssFeedItemViewAdapter {
        /**
         * Only fillViewWithData and the click listener read these fields. title, imageUrl,
         * isLockVisible and time come from the parent class.
         */
        public String subTitle;

        /**
         * Sets both the button icon and whether a tap calls onPauseButtonClicked or
         * onPlayButtonClicked.
         */
        public boolean isPlaying;

        public String duration;

        /**
         * The view keeps this only weakly, so the owner must hold it elsewhere, or taps are
         * dropped once it has been collected.
         */
        public RssAudioItemViewCallback rssAudioItemViewCallback;
    }

    /**
     * An interface to capture events.
     */
    public interface RssAudioItemViewCallback {
        /**
         * index is the tapped view's tag parsed as an int.
         */
        void onPlayButtonClicked(int index);

        void onPauseButtonClicked(int index);
    }
}
