/*
 * Single issue tile: binds an IssueCoverViewAdapter onto views looked up once in onFinishInflate,
 * hands the triangle and download-layer sub-adapters to their own views, and loads the cover image
 * through Glide. fillViewWithData needs inflation to have finished, since the child fields are
 * null before that. onMeasure forces an exact width so that the gravity set by setContentCentered
 * has room to act. IssueViewHolder wraps these tiles for RecyclerView adapters.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.melvarex.utils.Utils;
import com.tordarex.grimper.R;

/**
 * One issue cover with its title and foot text, the coloured triangle and the download layer on
 * top. Root of issue_cover_layout.
 */
public class IssueCoverView extends LinearLayout {

    private ImageView coverImageView;
    private TriangleView triangleView;
    private CoverLayerView coverLayerView;
    private TextView titleTextView;
    private TextView footTextView;

    public IssueCoverView(Context context) {
        super(context);
    }

    public IssueCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IssueCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        coverImageView = findViewById(R.id.cover_image_view);
        triangleView = findViewById(R.id.triangle_view);
        coverLayerView = findViewById(R.id.cover_layer_view);
        titleTextView = findViewById(R.id.cover_title_text_view);
        footTextView = findViewById(R.id.cover_foot_text_view);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A horizontal list gives no width: the minimum width set by the adapter is used then.
        // Otherwise the whole width given is taken, so the content can be centered in it.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ?
                getMinimumWidth() : MeasureSpec.getSize(widthMeasureSpec);
        // The height spec passes through unchanged; e.g. with an unspecified width and a minimum
        // width of 275, the tile is measured exactly 275 wide.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
    }

    public void fillViewWithData(IssueCoverViewAdapter issueCoverViewAdapter) {
        titleTextView.setText(issueCoverViewAdapter.title);
        // Null or empty text hides the view, so it takes no space in the vertical layout.
        titleTextView.setVisibility(TextUtils.isEmpty(issueCoverViewAdapter.title) ? GONE : VISIBLE);
        footTextView.setText(issueCoverViewAdapter.coverFootText);
        footTextView.setVisibility(TextUtils.isEmpty(issueCoverViewAdapter.coverFootText) ? GONE : VISIBLE);
        setContentDescription(issueCoverViewAdapter.accessibilityDescription);

        triangleView.fillViewWithData(issueCoverViewAdapter.triangleViewAdapter);
        // The layer keeps this adapter by reference, so later download updates made through the
        // layer land in this IssueCoverViewAdapter too.
        coverLayerView.fillViewWithData(issueCoverViewAdapter.coverLayerViewAdapter);

        loadCover(issueCoverViewAdapter);
    }

    private void loadCover(IssueCoverViewAdapter issueCoverViewAdapter) {
        // Without a URL the placeholder resource is set directly and no request is made.
        if (Utils.isEmptyString(issueCoverViewAdapter.coverUrl)) {
            coverImageView.setImageResource(R.drawable.cover_placeholder);
            return;
        }

        // The timestamp keys the cache, so a new cover under the same URL is loaded again
        ObjectKey signature = new ObjectKey(issueCoverViewAdapter.coverTimestamp);
        // If the main URL fails, Glide loads the spare URL under the same timestamp signature; the
        // placeholder shows until one of them finishes.
        Glide.with(getContext())
                .load(issueCoverViewAdapter.coverUrl)
                .signature(signature)
                .placeholder(R.drawable.cover_placeholder)
                .error(Glide.with(getContext()).load(issueCoverViewAdapter.coverSpareUrl).signature(signature))
                .into(coverImageView);
    }

    /**
     * The tag lets the layer be found by a string key; IssueDetailsLayout sets it to the row
     * position.
     */
    public void setCoverLayerViewTag(String tag) {
        coverLayerView.setTag(tag);
    }

    /**
     * Sets both the gravity of the tile's children and the text gravity inside each label, so the
     * labels' lines follow the cover.
     */
    public void setContentCentered(boolean contentCentered) {
        int gravity = contentCentered ? Gravity.CENTER_HORIZONTAL : Gravity.START;
        setGravity(gravity);
        titleTextView.setGravity(gravity);
        footTextView.setGravity(gravity);
    }

    public CoverLayerView getCoverLayerView() {
        return coverLayerView;
    }

    public static class IssueCoverViewAdapter {
        public String coverUrl;
        public String coverSpareUrl;
        public long coverTimestamp;
        public String title;
        public String coverFootText;
        public String accessibilityDescription;
        /**
         * Pre-filled so callers can set its fields without null checks; the same object is then
         * shared with the cover layer.
         */
        public CoverLayerView.CoverLayerViewAdapter coverLayerViewAdapter = new CoverLayerView.CoverLayerViewAdapter();
        public TriangleView.TriangleViewAdapter triangleViewAdapter = new TriangleView.TriangleViewAdapter();
    }

    /**
     * getIssueCoverView casts the item view, so call it only for holders built around an
     * IssueCoverView.
     */
    public static class IssueViewHolder extends RecyclerView.ViewHolder {

        public IssueViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        public IssueCoverView getIssueCoverView() {
            return (IssueCoverView) itemView;
        }
    }
}
