/*
 * Shows one matching page of a search result, its title and its image, from a
 * SearchDetailsItemViewAdapter. The holder class only wraps the view for a RecyclerView; binding
 * is done by calling fillViewWithData on the view itself.
 */
package com.melvarex.views.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.tordarex.grimper.R;

/**
 * One matching page in the search details grid.
 */
public class SearchDetailsItemView extends LinearLayout {

    private ImageView pageImageView;
    private TextView pageTextView;

    public SearchDetailsItemView(Context context) {
        super(context);
    }

    public SearchDetailsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchDetailsItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        pageImageView = findViewById(R.id.page_image_view);
        pageTextView = findViewById(R.id.page_text_view);
    }

    /**
     * Only pageTitle and imageUrl are shown. The placeholder stays until the page image loads, and
     * unlike the RSS cells no cropping is applied.
     */
    public void fillViewWithData(SearchDetailsItemViewAdapter searchDetailsItemViewAdapter) {
        pageTextView.setText(searchDetailsItemViewAdapter.pageTitle);
        Glide.with(getContext().getApplicationContext())
                .load(searchDetailsItemViewAdapter.imageUrl)
                .apply(new RequestOptions().placeholder(R.drawable.square_placeholder))
                .into(pageImageView);
    }

    public static class SearchDetailsItemViewAdapter {
        /**
         * Not shown by this view; it is carried for whoever handles a tap on the page.
         */
        public int pageNumber;
        public String pageTitle;
        public String imageUrl;
    }

    public static class SearchDetailItemViewHolder extends RecyclerView.ViewHolder {

        /**
         * Keeps no typed reference, so binding code has to cast itemView to SearchDetailsItemView.
         */
        public SearchDetailItemViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
