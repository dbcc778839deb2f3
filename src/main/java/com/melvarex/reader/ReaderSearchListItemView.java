/*
 * Row view of the index keyword list: onFinishInflate finds its three child views, so it must be
 * inflated from a layout holding them. fillViewWithData shows the label or, when it is null, the
 * keyword, then the 1-based page number and the page thumbnail, which Glide decodes from the bytes
 * read from the encrypted file.
 */
package com.melvarex.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.utils.GenericFileUtils;
import com.tordarex.grimper.R;

import java.io.File;

/**
 * One result row of the index keyword list: page thumbnail, label and page number.
 */
public class ReaderSearchListItemView extends LinearLayout {

    private ImageView pageImageView;
    private TextView titleTextView;
    private TextView pageNumberTextView;

    /**
     * Holder whose item view is always a ReaderSearchListItemView; the getter only casts it back.
     */
    public static class ReaderSearchListItemViewHolder extends RecyclerView.ViewHolder {

        public ReaderSearchListItemViewHolder(ReaderSearchListItemView view) {
            super(view);
        }

        public ReaderSearchListItemView getReaderSearchListItemView() {
            return (ReaderSearchListItemView) itemView;
        }
    }

    /**
     * pageNumber is 0-based; thumbFilePath is the page's encrypted thumbnail.
     */
    public static class ReaderSearchListItemViewAdapter {
        public int pageNumber;
        public String thumbFilePath;
        public String keyword;
        public String label;
    }

    public ReaderSearchListItemView(Context context) {
        super(context);
    }

    public ReaderSearchListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        pageImageView = findViewById(R.id.page_image_view);
        titleTextView = findViewById(R.id.title_text_view);
        pageNumberTextView = findViewById(R.id.page_number_text_view);
    }

    public void fillViewWithData(ReaderSearchListItemViewAdapter adapter) {
        titleTextView.setText(adapter.label != null ? adapter.label : adapter.keyword);
        // pageNumber is 0-based, so page 0 is shown as page 1.
        pageNumberTextView.setText(getContext().getString(R.string.page_number, adapter.pageNumber + 1));
        // Reset first so a reused row never keeps the previous row's image while loading or when
        // it has no thumbnail.
        pageImageView.setImageResource(R.drawable.cover_placeholder);
        if (adapter.thumbFilePath != null) {
            // Copied into a local so the posted load uses the path as of this call.
            final String thumbFilePath = adapter.thumbFilePath;
            // Posted to run later on the view's thread, where the file is read;
            // DiskCacheStrategy.NONE keeps Glide from writing the image to its disk cache.
            post(() -> Glide.with(getContext().getApplicationContext())
                    .load(GenericFileUtils.readEncryptedBytesFromFile(new File(thumbFilePath)))
                    .apply(new RequestOptions().placeholder(R.drawable.cover_placeholder)
                            .diskCacheStrategy(DiskCacheStrategy.NONE))
                    .into(pageImageView));
        }
    }
}
