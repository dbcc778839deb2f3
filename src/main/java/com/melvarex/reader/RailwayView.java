/*
 * Lays out a horizontal RecyclerView of RailwayItemView cells, a Material Slider and a cover
 * thumbnail below it. fillViewWithData copies the item adapters into the list shared with
 * RailwayAdapter and sets the slider range. Dragging the slider scrolls the strip, and user
 * scrolling of the strip moves the slider. Taps on cells and on the cover go to a weakly held
 * RailwayViewCallback. centerRailwayAtPosition jumps to a page and syncs the slider. onMeasure and
 * onLayout centre the strip above a bottom row of cover and slider, which sliderInverted mirrors.
 */
package com.melvarex.reader;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.Slider;
import com.tordarex.grimper.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RailwayView extends ViewGroup {
    /**
     * Everything one fillViewWithData call needs. The item list is final and is filled by the
     * caller.
     */
    public static class RailwayViewAdapter {
        public final List<RailwayItemView.RailwayItemViewAdapter> railwayItemViewAdapterList = new ArrayList<>();
        public LabelFormatter labelFormatter;
        public String coverFilePath;
        public boolean isSliderInverted;
    }

    public interface RailwayViewCallback {
        void onPageClickedAtIndex(int pageIndex);
        void onCoverThumbClicked();
    }

    /**
     * Taps are dropped while no callback is set, or after it has been collected.
     */
    private final View.OnClickListener onCoverThumbClickListener = v -> {
        if(this.railwayViewCallbackWeakReference.get() != null)
            this.railwayViewCallbackWeakReference.get().onCoverThumbClicked();
    };

    /**
     * Reports the adapter position of the tapped cell.
     */
    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View view, int index) {
            if(railwayViewCallbackWeakReference.get() != null)
                railwayViewCallbackWeakReference.get().onPageClickedAtIndex(index);
        }

        @Override
        public void onItemLongClick(View view, int position) {

        }
    };

    /**
     * Makes the slider follow the strip. scrollState keeps the last state so that only scrolls in
     * progress, by drag or fling, update the slider. The slider's own listener reacts only to user
     * changes, so these updates do not scroll the strip back.
     */
    private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        private int scrollState;

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            scrollState = newState;
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            if(scrollState == RecyclerView.SCROLL_STATE_IDLE)
                return;

            // Maps the scroll offset onto 0 to valueTo. Example: a range of 8000 px and a width of
            // 1000 give 7000 px of travel. An offset of 3500 is halfway, and 0.5 × 19 = 9.5,
            // truncated to 9.
            float scrollableRange = recyclerView.computeHorizontalScrollRange() - recyclerView.getWidth();
            int sliderValue = (int) ((recyclerView.computeHorizontalScrollOffset() / scrollableRange) * slider.getValueTo());
            slider.setValue(sliderValue);
        }
    };

    /**
     * Weak, so the view does not keep its owner alive. initViews stores an empty reference so that
     * get() returns null before a callback is set.
     */
    private WeakReference<RailwayViewCallback> railwayViewCallbackWeakReference;
    private Slider slider;
    private ImageView coverThumbImageView;
    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    /**
     * The same list instance is handed to RailwayAdapter, so it must be changed in place, never
     * reassigned.
     */
    private List<RailwayItemView.RailwayItemViewAdapter> railwayItemViewAdapterList;

    // Landscape Mode
    private boolean sliderInverted;

    public RailwayView(Context context) {
        super(context);
    }

    public RailwayView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RailwayView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Runs after the children exist, because initViews looks them up by id.
        initViews();
    }

    private void initViews() {
        // On API 35 and higher the view pads itself by the system bar insets. onLayout adds the
        // bottom padding only when isBordelessInsetsActive reports live insets.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(this, (v, windowInsets) -> {
                Insets systemBarsInset = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(systemBarsInset.left, systemBarsInset.top, systemBarsInset.right, systemBarsInset.bottom);
                return windowInsets;
            });
        }

        railwayItemViewAdapterList = new ArrayList<>();

        recyclerView = findViewById(R.id.recycler_view);

        final RecyclerItemClickListener recyclerItemClickListener = new RecyclerItemClickListener(getContext(), onRecycledItemClickListener);
        recyclerView.addOnItemTouchListener(recyclerItemClickListener);

        RailwayAdapter railwayAdapter = new RailwayAdapter(railwayItemViewAdapterList);
        recyclerView.setAdapter(railwayAdapter);

        linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addOnScrollListener(onScrollListener);

        slider = findViewById(R.id.pages_slider);
        // Only user drags scroll the strip, to the rounded value: 9.6 goes to position 10.
        slider.addOnChangeListener((slider, value, fromUser) -> {
            if(fromUser)
                linearLayoutManager.scrollToPosition(Math.round(value));
        });

        coverThumbImageView = findViewById(R.id.cover_thumb_image_view);
        coverThumbImageView.setOnClickListener(onCoverThumbClickListener);

        railwayViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Stores the inversion flag for onLayout, loads the cover, sets the slider range and replaces
     * the strip contents.
     */
    public void fillViewWithData(RailwayViewAdapter railwayViewAdapter) {

        // Landscape Mode
        sliderInverted = railwayViewAdapter.isSliderInverted;

        // Posted so the cover view is measured for override. Disk caching is off, but unlike the
        // strip cells the memory cache may be used.
        post(() -> Glide.with(getContext().getApplicationContext())
                .load(GenericFileUtils.readEncryptedBytesFromFile(new File(railwayViewAdapter.coverFilePath)))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(false)
                .apply(new RequestOptions()
                        .placeholder(R.drawable.cover_placeholder)
                        .override(coverThumbImageView.getMeasuredWidth(), coverThumbImageView.getMeasuredHeight()))
                .into(coverThumbImageView)
        );

        // Labels
        slider.setLabelFormatter(railwayViewAdapter.labelFormatter);
        // Slider values are strip positions from 0 to count - 1. For example, 20 items give 0 to
        // 19. The slider needs valueTo above valueFrom, so one item or none keeps 0 to 1.
        slider.setValueTo(Math.max(1, railwayViewAdapter.railwayItemViewAdapterList.size() - 1));

        // Cleared and refilled in place to keep the list shared with RailwayAdapter;
        // notifyDataSetChanged then rebinds every cell.
        if(!railwayItemViewAdapterList.isEmpty())
            railwayItemViewAdapterList.clear();

        railwayItemViewAdapterList.addAll(railwayViewAdapter.railwayItemViewAdapterList);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Replaces any earlier callback.
     */
    public void setRailwayViewCallback(RailwayViewCallback railwayViewCallback) {
        railwayViewCallbackWeakReference = new WeakReference<>(railwayViewCallback);
    }

    /**
     * scrollToPositionWithOffset puts the item that many pixels from the strip's start. A 1080 px
     * strip in portrait gives 54 px, a 2000 px strip in landscape gives 500, or 1000 when
     * invertPostScroll is set.
     */
    void centerRailwayAtPosition(int index, boolean invertPostScroll) {

        // Change offset if landscape
        float offsetMultiplier;
        offsetMultiplier = (invertPostScroll) ? 0.5f : getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 0.05f : 0.25f;
        int offset = (int) (recyclerView.getWidth() * offsetMultiplier);

        linearLayoutManager.scrollToPositionWithOffset(index, offset);

        // Map the page index onto the slider range
        int pageCount = recyclerView.getAdapter().getItemCount();
        // Slider values are strip positions, so the index is the value: with 20 pages (valueTo
        // 19), index 19 gives 19. An empty strip gives 0.
        int slideItemIndex = pageCount == 0 ? 0 : index;
        slider.setValue(slideItemIndex);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int recyclerViewHeight, width, height;

        int sliderMargin = Utils.convertDpToPx(getContext(), 10);
        int thumbWidth = Utils.convertDpToPx(getContext(), 10);
        int coverWidth = Utils.convertDpToPx(getContext(), 60);
        // The cover is measured coverWidth wide and coverHeight tall, that is 60 by 85 dp.
        // thumbWidth only reserves space beside the slider.
        int coverHeight = Utils.convertDpToPx(getContext(), 85);
        // Cap on the strip height, as a multiple of the view width.
        double recyclerViewWidthPercentage = 1.45;

        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);

        // Padding
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();

        // Cover thumb image view
        coverThumbImageView.measure(
                MeasureSpec.makeMeasureSpec(coverWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(coverHeight, MeasureSpec.EXACTLY));

        // Slider
        int slideWidth = Math.max(0, width - coverWidth - (sliderMargin * 2) - thumbWidth - paddingLeft - paddingRight);
        // The slider gets the width left after the cover, two margins, thumbWidth and padding,
        // never below 0. At 3 px per dp, a 1080 px view with no padding leaves 1080 - 180 - 60 -
        // 30 = 810 px.
        slider.measure(
                MeasureSpec.makeMeasureSpec(slideWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Recycler height: available height minus the bottom area
        recyclerViewHeight = height - Utils.convertDpToPx(getContext(), 105);

        // Ratio for recycler height
        int finalHeight = (int) (width * recyclerViewWidthPercentage);
        // The strip takes the height left above a 105 dp bottom area, but no more than 1.45 times
        // the width. Width 1080 and height 2200 at 3 px per dp give 1885, which is capped to 1566.
        if(finalHeight <= recyclerViewHeight)
            recyclerViewHeight = finalHeight;

        recyclerView.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(recyclerViewHeight, MeasureSpec.EXACTLY));

        // Takes the offered sizes whatever their mode.
        setMeasuredDimension(width, height);
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;
        int width = r - l;

        int margin = Utils.convertDpToPx(getContext(), 10);

        // Get the bottom edges
        int paddingBottom = isBordelessInsetsActive() ? getPaddingBottom() : 0;
        // Height of the bottom row: the cover plus 20 dp, plus the system bar padding when insets
        // apply.
        int totalBottomPadding = coverThumbImageView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 20) + paddingBottom;

        // Recycler
        int recyclerViewTop = (height - totalBottomPadding - recyclerView.getMeasuredHeight()) / 2;
        int recyclerViewLeft = getPaddingLeft();
        int recyclerViewBottom = recyclerViewTop + recyclerView.getMeasuredHeight();
        int recyclerViewRight = width - getPaddingRight();

        // The strip is centred vertically in the height above the bottom row and spans the width
        // between the side paddings.
        recyclerView.layout(recyclerViewLeft, recyclerViewTop, recyclerViewRight, recyclerViewBottom);

        // Thumb
        int thumbTop = recyclerView.getBottom() + margin;
        // The cover sits one margin below the strip, next to the left padding; sliderInverted
        // moves it to the right edge.
        int thumbLeft = getPaddingLeft() + margin;
        int thumbBottom = thumbTop + coverThumbImageView.getMeasuredHeight();
        int thumbRight = thumbLeft + coverThumbImageView.getMeasuredWidth();

        // Landscape mode
        if(sliderInverted) {
            thumbRight = width - margin - getPaddingRight();
            thumbLeft = thumbRight - coverThumbImageView.getMeasuredWidth();
        }

        coverThumbImageView.layout(thumbLeft, thumbTop, thumbRight, thumbBottom);

        // Slide
        int sliderInternalMargin = Utils.convertDpToPx(getContext(), 10);
        // The slider sits 10 dp to the right of the cover, or to its left when inverted.
        int sliderLeft = coverThumbImageView.getRight() + sliderInternalMargin;

        // Landscape mode
        if(sliderInverted)
            sliderLeft = coverThumbImageView.getLeft() - sliderInternalMargin - slider.getMeasuredWidth();

        int sliderRight = sliderLeft + slider.getMeasuredWidth();
        int thumbCenterVert = (coverThumbImageView.getTop() + (coverThumbImageView.getMeasuredHeight() / 2));
        int sliderCenterVert = (slider.getMeasuredHeight() / 2);
        // Centres the slider vertically on the cover. sliderTop holds the lower edge and
        // sliderBottom the upper one, as the layout call below shows.
        int sliderTop = thumbCenterVert + sliderCenterVert;
        int sliderBottom = sliderTop - slider.getMeasuredHeight();

        slider.layout(sliderLeft, sliderBottom, sliderRight, sliderTop);
    }

    /**
     * True only on API 35 and higher when root insets exist and are not consumed.
     * getRootWindowInsets gives null while the view is detached.
     */
    private boolean isBordelessInsetsActive() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowInsetsCompat windowInsets = ViewCompat.getRootWindowInsets(this);
            return (windowInsets != null) && !windowInsets.isConsumed();
        }

        return false;
    }
}
