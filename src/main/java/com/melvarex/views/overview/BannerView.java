/*
 * Shows an auto-scrolling ViewPager2 banner with a dots indicator overlaid near its bottom edge.
 * createDotsIfAny stores the page count and scroll period that the slide runnable and the
 * page-change callback read. A posted runnable advances one page, the pager's return to idle posts
 * the next step, and a user drag cancels the pending step. Pages are spaced by an item decoration,
 * and neighbouring pages may be drawn outside the pager's padding.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.melvarex.model.GenericConst;
import com.melvarex.utils.Utils;
import com.tordarex.grimper.R;

/**
 * Class used to display a banner in overview
 */
public class BannerView extends ViewGroup {
    //UI references
    private ViewPager2 viewPager;
    private DotsIndicatorView dotsIndicatorView;

    //Auto scroll variables
    private int dotsCount;

    /**
     * Delay in milliseconds between automatic page changes; 0 or less stops
     * startAutomaticAnimationIfAny from scheduling anything.
     */
    private long autoScrollPeriod;

    /**
     * Used to scroll automatically to next item
     */
    private final Runnable slideRunnable = () -> {
        // The runnable does not repost itself: setCurrentItem starts a smooth scroll, and when the
        // pager settles to idle the page callback schedules the next run. The modulo wraps past
        // the last page; with 3 dots, page 2 goes to 3 % 3 = 0.
        if (dotsCount > 1){
            int currentItem = viewPager.getCurrentItem() + 1;
            viewPager.setCurrentItem(currentItem % dotsCount,true);
        }
    };

    /**
     * Used to catch view pager scroll state
     */
    private final ViewPager2.OnPageChangeCallback onPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            if (dotsCount > 1){
                // The modulo maps any position to a dot, so position 7 with 3 dots selects dot 1,
                // and the pager may hold more pages than dots.
                int selectedPosition = position % dotsCount;
                dotsIndicatorView.selectDotAtPosition(selectedPosition);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (dotsCount > 1){
                // A drag cancels the pending slide and the next idle state restarts the countdown,
                // so a full period passes after the user lets go.
                if (state == ViewPager2.SCROLL_STATE_DRAGGING){
                    stopAutomaticAnimationIfAny();
                }else if (state == ViewPager2.SCROLL_STATE_IDLE){
                    startAutomaticAnimationIfAny();
                }
            }
        }
    };

    /**
     * Class used to define specific margins between items
     */
    public static class HorizontalMarginItemDecoration extends RecyclerView.ItemDecoration {
        /**
         * Margin used in banner
         */
        private final int horizontalMargin;

        public HorizontalMarginItemDecoration(int horizontalMargin) {
            this.horizontalMargin = horizontalMargin;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            // Both sides get the margin, so adjacent pages are 2 × margin apart, 30 dp with the 15
            // dp passed in initView.
            outRect.left = horizontalMargin;
            outRect.right = horizontalMargin;
        }
    }

    //Constructor
    public BannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BannerView(Context context) {
        super(context);
        initView();
    }

    //Private methods
    /**
     * Used to inflate view
     */
    private void initView(){
        LayoutInflater.from(getContext()).inflate(R.layout.overview_banner_layout,this,true);
        viewPager = findViewById(R.id.pager);

        // Turning off clipping and keeping 3 pages retained on each side of the current one lets
        // neighbouring pages be drawn beyond the pager's padding instead of being cut off.
        viewPager.setClipToPadding(false);
        viewPager.setClipChildren(false);
        viewPager.setOffscreenPageLimit(3);

        int horizontalMargin = Utils.convertDpToPx(getContext(), 15);
        viewPager.addItemDecoration(new HorizontalMarginItemDecoration(horizontalMargin));

        // The callback is a field initializer, so it exists before the constructor calls initView.
        viewPager.registerOnPageChangeCallback(onPageChangeCallback);
        dotsIndicatorView = findViewById(R.id.dots_indicator_view);
    }

    //Public interface
    /**
     * Method used to add dots if any
     * @param dotsCount number of dots
     * @param autoScrollPeriod auto scroll period in milliseconds
     */
    public void createDotsIfAny(int dotsCount, long autoScrollPeriod){
        // These fields are read later by the runnable and the page callback; a count of 0 or 1
        // hides the dots and turns off both auto-scroll and dot selection.
        this.dotsCount = dotsCount;
        this.autoScrollPeriod = autoScrollPeriod;

        if (dotsCount > 1){
            dotsIndicatorView.setVisibility(View.VISIBLE);
            dotsIndicatorView.initWithDotParams(dotsCount,
                    5,
                    R.drawable.white_dot_non_selected_item,
                    R.drawable.white_dot_selected_item);

            // Schedules only the first slide; later slides are posted each time the pager returns
            // to idle.
            startAutomaticAnimationIfAny();
        }else {
            dotsIndicatorView.setVisibility(View.GONE);
        }
    }

    /**
     * Method used to know the view pager associated with this banner
     * @return ViewPager2 view pager associated with this banner view
     */
    public ViewPager2 getViewPager(){
        return viewPager;
    }

    /**
     * Used to start auto scroll if any
     */
    private void startAutomaticAnimationIfAny(){
        if (autoScrollPeriod > 0) {
            postDelayed(slideRunnable, autoScrollPeriod);
        }
    }

    /**
     * Used to stop auto scroll if any
     */
    public void stopAutomaticAnimationIfAny(){
        // Removes only a pending slide; auto-scroll resumes the next time the pager reaches the
        // idle state or createDotsIfAny runs again.
        removeCallbacks(slideRunnable);
    }

    //Overridden methods
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);

        //View height = view width / golden ratio
        int viewHeight = (int) (viewWidth / GenericConst.GOLDEN_RATIO);

        //In case of landscape configuration
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            // In landscape the height is capped at 60% of the display height in pixels, so a 1000
            // px tall display allows at most 600 px.
            int maximumHeight = (int) (0.60 * getResources().getDisplayMetrics().heightPixels);
            if (viewHeight > maximumHeight) {
                viewHeight = maximumHeight;
            }
        }

        viewPager.measure(MeasureSpec.makeMeasureSpec(viewWidth,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(viewHeight,MeasureSpec.EXACTLY));

        // The dots are measured at their natural size but not added to the height, because
        // onLayout overlays them on the pager.
        if (dotsIndicatorView.getVisibility() == View.VISIBLE){
            dotsIndicatorView.measure(MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
        }

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(viewWidth,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(viewHeight,MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int viewWidth = r - l;
        int viewHeight = b - t;

        // The pager fills the view from the top-left corner.
        viewPager.layout(0,0,viewPager.getMeasuredWidth(),viewPager.getMeasuredHeight());

        if (dotsIndicatorView.getVisibility() == View.VISIBLE){
            int dotsViewLeft = (viewWidth - dotsIndicatorView.getMeasuredWidth()) / 2;

            int dotsViewRight = dotsViewLeft + dotsIndicatorView.getMeasuredWidth();
            // The dots are centred horizontally with their bottom edge 10 dp above the view's
            // bottom, drawn over the pager's lower part.
            int dotsViewBottom = viewHeight - Utils.convertDpToPx(getContext(),10);

            int dotsViewTop = dotsViewBottom - dotsIndicatorView.getMeasuredHeight();

            dotsIndicatorView.layout(dotsViewLeft,dotsViewTop,dotsViewRight,dotsViewBottom);
        }
    }
}
