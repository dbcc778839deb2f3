/*
 * Binds one plus-menu row from a PlusOptionViewAdapter, switching between the header and option
 * layouts inside the same inflated view. The nested holder wraps the view for a RecyclerView, and
 * the adapter class is the plain data bound to it.
 */
package com.melvarex.views.plus;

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
import com.tordarex.grimper.R;

/**
 * One row of the plus menu: a category header, or an option with its icon and title.
 */
public class PlusOptionView extends LinearLayout {

    private TextView headerTextView;
    private ImageView iconImageView;
    private TextView titleTextView;

    public PlusOptionView(Context context) {
        super(context);
    }

    public PlusOptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        headerTextView = findViewById(R.id.plus_option_header_text_view);
        iconImageView = findViewById(R.id.plus_option_icon_image_view);
        titleTextView = findViewById(R.id.plus_option_title_text_view);
    }

    /**
     * Every visibility is set on each call, so a view recycled from a header into an option row,
     * or back, shows no leftover parts. Example: isHeader true shows only the header text; false
     * shows the title and, when iconURL is not empty, the icon.
     */
    public void fillViewWithData(PlusOptionViewAdapter adapter) {
        headerTextView.setVisibility(adapter.isHeader ? View.VISIBLE : View.GONE);
        titleTextView.setVisibility(adapter.isHeader ? View.GONE : View.VISIBLE);
        if (adapter.isHeader) {
            headerTextView.setText(adapter.headerTitle);
            iconImageView.setVisibility(View.GONE);
            return;
        }

        titleTextView.setText(adapter.optionTitle);
        if (Utils.isEmptyString(adapter.iconURL)) {
            iconImageView.setVisibility(View.GONE);
        } else {
            iconImageView.setVisibility(View.VISIBLE);
            // Glide is bound to the application context, so the load is not tied to the lifecycle
            // of the hosting screen.
            Glide.with(getContext().getApplicationContext()).load(adapter.iconURL).into(iconImageView);
        }
    }

    public static class PlusOptionViewHolder extends RecyclerView.ViewHolder {

        /**
         * Kept with its concrete type so binding code gets the row without casting itemView.
         */
        private final PlusOptionView plusOptionView;

        public PlusOptionViewHolder(@NonNull PlusOptionView plusOptionView) {
            super(plusOptionView);
            this.plusOptionView = plusOptionView;
        }

        public PlusOptionView getPlusOptionView() {
            return plusOptionView;
        }
    }

    public static class PlusOptionViewAdapter {
        public String headerTitle;
        /**
         * Picks which of the other fields are used: headerTitle for headers, optionTitle and
         * iconURL for options.
         */
        public boolean isHeader;
        public String iconURL;
        public String optionTitle;
    }
}
