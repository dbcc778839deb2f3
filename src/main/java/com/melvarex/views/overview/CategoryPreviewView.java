/*
 * Shows a category header (icon, title, plus button) above a horizontal RecyclerView of covers
 * driven by RubricPreviewRecyclerAdapter. fillViewWithData keeps the CategoryPreviewViewAdapter,
 * styles the header from it and builds a new recycler adapter over the cover list that the data
 * object owns. updateViewAdapterAtIndex writes into that same list, and refreshCoverAtIndex then
 * asks the recycler to rebind the position. Cover and plus clicks go to a weakly held callback;
 * cover clicks carry the adapter position and the main color as text.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.melvarex.adapters.RubricPreviewRecyclerAdapter;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.cover.ShortcutCoverView;
import com.tordarex.grimper.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Overview row of a category: header and horizontal list of covers
 */
public class CategoryPreviewView extends LinearLayout {
    //UI references
    private ImageView iconImageView;
    private TextView titleTextView;
    private TextView plusButton;
    private RecyclerView recyclerView;

    /**
     * Kept for later index updates, the click color and getHorizontalCoverListAdapter. It is null
     * until fillViewWithData runs.
     */
    private CategoryPreviewViewAdapter categoryPreviewViewAdapter;
    /**
     * Null until fillViewWithData runs; each call to it replaces this adapter.
     */
    private RubricPreviewRecyclerAdapter rubricPreviewRecyclerAdapter;

    private WeakReference<HorizontalCoverListCallback> horizontalCoverListCallbackWeakReference = new WeakReference<>(null);

    //Listeners
    /**
     * Used to give cover clicks to the owner, the index is the adapter position
     */
    private final View.OnClickListener onCoverClickListener = view -> {
        HorizontalCoverListCallback horizontalCoverListCallback = horizontalCoverListCallbackWeakReference.get();
        int position = recyclerView.getChildAdapterPosition(view);
        if (horizontalCoverListCallback != null && position != RecyclerView.NO_POSITION) {
            horizontalCoverListCallback.onItemClickedAtIndex(position, getMainColorString());
        }
    };

    /**
     * Setting the click listener when a cell attaches and clearing it when it detaches covers
     * every cell the recycler shows, including the shortcut cell, without involving the recycler
     * adapter. Any click listener set on a cell elsewhere is replaced on attach.
     */
    private final RecyclerView.OnChildAttachStateChangeListener onChildAttachStateChangeListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(@NonNull View view) {
            view.setOnClickListener(onCoverClickListener);
        }

        @Override
        public void onChildViewDetachedFromWindow(@NonNull View view) {
            view.setOnClickListener(null);
        }
    };

    //Constructor
    public CategoryPreviewView(Context context) {
        super(context);
        initView();
    }

    public CategoryPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CategoryPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Method used to inflate the view
     */
    private void initView() {
        setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.overview_category_preview_layout, this, true);
        iconImageView = findViewById(R.id.icon_image_view);
        titleTextView = findViewById(R.id.title_text_view);
        plusButton = findViewById(R.id.more_button);
        recyclerView = findViewById(R.id.recycler_view);
        // Horizontal and not reversed, so index 0 sits at the start edge.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.addOnChildAttachStateChangeListener(onChildAttachStateChangeListener);

        plusButton.setOnClickListener(view -> {
            HorizontalCoverListCallback horizontalCoverListCallback = horizontalCoverListCallbackWeakReference.get();
            if (horizontalCoverListCallback != null) {
                horizontalCoverListCallback.onPlusButtonClicked();
            }
        });
    }

    /**
     * The main color goes to the issue screen as a decimal int, none when the category has no color
     */
    private String getMainColorString() {
        // Returns null when no data has been bound or the category has no color. Example:
        // mainColor 0xFF336699 is the int -13408615, so the result is "-13408615".
        if (categoryPreviewViewAdapter == null || categoryPreviewViewAdapter.mainColor == -1) {
            return null;
        }
        return String.valueOf(categoryPreviewViewAdapter.mainColor);
    }

    //Public interface
    /**
     * The callback is held weakly: the owner must keep it
     */
    public void setHorizontalCoverListCallback(HorizontalCoverListCallback horizontalCoverListCallback) {
        horizontalCoverListCallbackWeakReference = new WeakReference<>(horizontalCoverListCallback);
    }

    /**
     * Method used to fill view with data from adapter
     * @param categoryPreviewViewAdapter adapter used to get data
     */
    public void fillViewWithData(CategoryPreviewViewAdapter categoryPreviewViewAdapter) {
        // Stored first, so clicks from now on use the new data.
        this.categoryPreviewViewAdapter = categoryPreviewViewAdapter;

        titleTextView.setText(categoryPreviewViewAdapter.title);
        // With -1, the title and plus colors stay as they were, including a color left from an
        // earlier bind of this view.
        if (categoryPreviewViewAdapter.mainColor != -1) {
            titleTextView.setTextColor(categoryPreviewViewAdapter.mainColor);
            plusButton.setTextColor(categoryPreviewViewAdapter.mainColor);
        }
        // Likewise, -1 keeps the current background.
        if (categoryPreviewViewAdapter.backgroundColor != -1) {
            setBackgroundColor(categoryPreviewViewAdapter.backgroundColor);
        }
        setTitleFont(categoryPreviewViewAdapter.titleFontName);

        // GONE, so an absent icon takes no space in the header.
        if (Utils.isEmptyString(categoryPreviewViewAdapter.iconUrl)) {
            iconImageView.setVisibility(View.GONE);
        } else {
            iconImageView.setVisibility(View.VISIBLE);
            Glide.with(getContext()).load(categoryPreviewViewAdapter.iconUrl).into(iconImageView);
        }

        plusButton.setContentDescription(categoryPreviewViewAdapter.accessibilityDescription);

        // The list passed is the data object's own list, the same one that
        // updateViewAdapterAtIndex writes to.
        rubricPreviewRecyclerAdapter = new RubricPreviewRecyclerAdapter(categoryPreviewViewAdapter.getCoverViewAdaptersList());
        rubricPreviewRecyclerAdapter.setShortcutViewShown(categoryPreviewViewAdapter.isShortcutViewShown);
        // A new default shortcut adapter is created on every bind.
        rubricPreviewRecyclerAdapter.setShortcutCoverViewAdapter(new ShortcutCoverView.ShortcutCoverViewAdapter());
        recyclerView.setAdapter(rubricPreviewRecyclerAdapter);
    }

    private void setTitleFont(String titleFontName) {
        if (Utils.isEmptyString(titleFontName)) {
            return;
        }
        try {
            // FONTS_ASSET_PATH is a format string that takes the font name.
            // Typeface.createFromAsset throws a RuntimeException when the asset cannot be loaded;
            // it is caught below, so the title keeps its current font.
            titleTextView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), String.format(GenericConst.FONTS_ASSET_PATH, titleFontName)));
        } catch (RuntimeException e) {
            // Unknown font: the default one stays
        }
    }

    /**
     * Replaces the cover adapter at index, the cover is redrawn by refreshCoverAtIndex or a visitor
     */
    public void updateViewAdapterAtIndex(IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter, int index) {
        // Before the first bind there is no list to update.
        if (categoryPreviewViewAdapter == null) {
            return;
        }
        List<IssueCoverView.IssueCoverViewAdapter> coverViewAdaptersList = categoryPreviewViewAdapter.getCoverViewAdaptersList();
        // Indexes out of range are ignored silently; for example, with 4 covers, index 4 does
        // nothing. Only set is used, so the list size never changes here and the recycler's item
        // count stays correct.
        if (index >= 0 && index < coverViewAdaptersList.size()) {
            coverViewAdaptersList.set(index, issueCoverViewAdapter);
        }
    }

    /**
     * @return the cover view shown at index, null when it is not bound
     */
    public IssueCoverView getCoverViewAtIndex(int index) {
        // Returns null for positions that are not laid out, such as off-screen ones, and for cells
        // that are not an IssueCoverView, such as the shortcut cell.
        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(index);
        if (viewHolder != null && viewHolder.itemView instanceof IssueCoverView) {
            return (IssueCoverView) viewHolder.itemView;
        }
        return null;
    }

    public void refreshCoverAtIndex(int index) {
        if (rubricPreviewRecyclerAdapter != null) {
            // Rebinds the item from the shared list, which shows any change made through
            // updateViewAdapterAtIndex. Does nothing before the first bind.
            rubricPreviewRecyclerAdapter.notifyItemChanged(index);
        }
    }

    /**
     * Returns the bound data object, or null before fillViewWithData.
     */
    public CategoryPreviewViewAdapter getHorizontalCoverListAdapter() {
        return categoryPreviewViewAdapter;
    }

    //Utils
    /**
     * Interface used to give clicks to the owner
     */
    public interface HorizontalCoverListCallback {
        void onPlusButtonClicked();

        /**
         * @param index index of the clicked cover, the covers count for the shortcut cell
         * @param color main color as a decimal int, null when none
         */
        void onItemClickedAtIndex(int index, String color);
    }

    /**
     * Class used to regroup data given to the view
     */
    public static class CategoryPreviewViewAdapter {
        public boolean isShortcutViewShown;
        public String title;
        public String iconUrl;
        public int mainColor = -1;
        public int backgroundColor = -1;
        public String titleFontName;
        public String accessibilityDescription;

        /**
         * Final and only reached through add and get, so the list instance never changes after
         * creation.
         */
        private final List<IssueCoverView.IssueCoverViewAdapter> coverViewAdaptersList = new ArrayList<>();

        public void addCoverViewAdapter(IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter) {
            coverViewAdaptersList.add(issueCoverViewAdapter);
        }

        public List<IssueCoverView.IssueCoverViewAdapter> getCoverViewAdaptersList() {
            return coverViewAdaptersList;
        }
    }
}
