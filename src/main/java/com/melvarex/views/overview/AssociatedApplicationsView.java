/*
 * Shows a titled section with an optional more button, a horizontal separator line, a swipeable
 * ViewPager2 and a dots indicator, all inflated into this custom ViewGroup and placed by its own
 * measure and layout code. fillViewWithData sets the title and decides which optional children are
 * visible, and those visibility flags then choose the branches taken in onMeasure and onLayout.
 * Page changes move the selected dot, and taps on the button are forwarded with this view's tag
 * through a weakly held callback.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.melvarex.model.GenericConst;
import com.melvarex.utils.Utils;
import com.tordarex.grimper.R;

import java.lang.ref.WeakReference;

/**
 * Class used to handle the associated applications view
 *
 */
public class AssociatedApplicationsView extends ViewGroup {
    //UI references
    private TextView titleTextView;
    private View separatorView;
    private TextView moreButtonView;

    private ViewPager2 viewPager;
    private DotsIndicatorView dotsIndicatorView;

    /**
     * Held weakly, so this view does not keep the callback object alive; if it has been collected,
     * button taps are silently ignored.
     */
    private WeakReference<AssociatedApplicationsViewCallback> associatedApplicationsViewCallbackWeakReference;

    //Listeners
    /**
     * Used to handle clicks on plus button
     */
    private final View.OnClickListener onClickListener = view -> {
        if (associatedApplicationsViewCallbackWeakReference.get() != null){
            // A tag stored under view_tag_key must be set on this view before a tap; its string
            // form becomes the collection id handed to the callback.
            String collectionId = getTag(R.string.view_tag_key).toString();
            associatedApplicationsViewCallbackWeakReference.get().onPlusButtonClicked(collectionId);
        }
    };

    /**
     * Used to update dots indicator view on swipe left / right
     */
    private final ViewPager2.OnPageChangeCallback  onPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            // Page positions are used directly as dot indices, so the pager's page count is
            // expected to match the dotsCount given in fillViewWithData.
            dotsIndicatorView.selectDotAtPosition(position);
        }
    };

    //Constructor
    public AssociatedApplicationsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public AssociatedApplicationsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AssociatedApplicationsView(Context context) {
        super(context);
        initView();
    }

    /**
     * Method used to inflate the view
     */
    private void initView(){
        // Inflating with attachToRoot true adds the layout's views as direct children of this
        // ViewGroup, which is what lets the findViewById calls below and the custom onMeasure and
        // onLayout reach them.
        LayoutInflater.from(getContext()).inflate(R.layout.overview_associated_applications_layout,this,true);
        titleTextView = findViewById(R.id.title_text_view);
        separatorView = findViewById(R.id.separator_line_view);
        moreButtonView = findViewById(R.id.more_button);
        // Both listener fields are instance initializers, so they already exist when the
        // constructor calls initView and registers them here.
        moreButtonView.setOnClickListener(onClickListener);
        viewPager = findViewById(R.id.view_pager);
        viewPager.registerOnPageChangeCallback(onPageChangeCallback);
        dotsIndicatorView = findViewById(R.id.dots_indicator_view);

        // Empty placeholder so the click listener can call get() and receive null before
        // setAssociatedApplicationsViewCallback is ever used.
        associatedApplicationsViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Method used to know the view pager associated with this view
     * @return ViewPager2 view pager associated with this associated applications view
     */
    public ViewPager2 getViewPager(){
        return viewPager;
    }

    //Public interface
    /**
     * Method used to set associated applications view callback used to communicate with fragment
     * @param associatedApplicationsViewCallback associated applications view callback
     */
    public void setAssociatedApplicationsViewCallback(AssociatedApplicationsViewCallback associatedApplicationsViewCallback){
        // Replaces any earlier callback; since only a weak reference is kept, the caller must hold
        // the callback strongly for taps to be delivered.
        associatedApplicationsViewCallbackWeakReference = new WeakReference<>(associatedApplicationsViewCallback);
    }

    /**
     * Method used to fill view with data from adapter
     * @param associatedApplicationsViewAdapter adapter used to handle data
     */
    public void fillViewWithData(AssociatedApplicationsViewAdapter associatedApplicationsViewAdapter){
        titleTextView.setText(associatedApplicationsViewAdapter.title);
        // GONE here makes onMeasure and onLayout skip measuring and placing the button, and puts
        // the title at the fixed 10 dp top instead of centring it on the button.
        moreButtonView.setVisibility(associatedApplicationsViewAdapter.isMoreButtonEnabled ? View.VISIBLE : View.GONE);
        // Dots appear only for two or more pages; with 0 or 1 the indicator is gone and adds no
        // height in onMeasure.
        if (associatedApplicationsViewAdapter.dotsCount > 1){
            dotsIndicatorView.setVisibility(View.VISIBLE);
            dotsIndicatorView.initWithDotParams(associatedApplicationsViewAdapter.dotsCount,
                    2,
                    R.drawable.grey_dot_non_selected_item,
                    R.drawable.grey_dot_selected_item);
        }else {
            dotsIndicatorView.setVisibility(View.GONE);
        }
    }

    //Overridden methods
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //View width (set to 97% of the available width)
        int viewWidth = MeasureSpec.getSize(widthMeasureSpec) * 97 / 100;

        // The width above is computed by multiplying before dividing in integers, so 1000 px gives
        // 970 and 1005 px gives 974. Title and button are measured with UNSPECIFIED specs so they
        // report their natural sizes.
        titleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        if (moreButtonView.getVisibility() == View.VISIBLE){
            moreButtonView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        // The separator takes the width left after the title, the button and 35 dp of gaps;
        // onLayout uses 10 dp of left margin, 10 dp before the separator and 6 dp after the
        // button, so the separator ends about 9 dp short of the button.
        int separatorWidth = viewWidth - titleTextView.getMeasuredWidth() - moreButtonView.getMeasuredWidth() - Utils.convertDpToPx(getContext(),35);

        separatorView.measure(MeasureSpec.makeMeasureSpec(separatorWidth,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(),1),MeasureSpec.EXACTLY));

        //View pager height = view with / golden ratio ^ 2
        int viewPagerHeight = (int) (viewWidth / Math.pow(GenericConst.GOLDEN_RATIO, 2.0));

        //In case of tablettes, view pager height must be divided by 2
        if (getResources().getBoolean(R.bool.deviceIsATablet)){
            // On devices where the deviceIsATablet resource flag is true the height is halved with
            // integer division, so 301 becomes 150.
            viewPagerHeight /= 2;
        }

        //In case of landscape configuration
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            // The compound assignment divides as a double and truncates back to int; landscape
            // shrinks the height by one more factor of GOLDEN_RATIO, applied after any tablet
            // halving.
            viewPagerHeight /= GenericConst.GOLDEN_RATIO;
        }

        viewPager.measure(MeasureSpec.makeMeasureSpec(viewWidth,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(viewPagerHeight,MeasureSpec.EXACTLY));

        // 35 dp of vertical space is reserved around the title and pager; onLayout spends 10 dp
        // above the title and 10 dp between title and pager.
        int viewHeight = viewPager.getMeasuredHeight() + titleTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(),35);

        if (dotsIndicatorView.getVisibility() == View.VISIBLE){
            dotsIndicatorView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // The indicator adds its own height plus 20 dp, of which onLayout puts 5 dp between
            // the pager and the dots.
            viewHeight += dotsIndicatorView.getMeasuredHeight() + Utils.convertDpToPx(getContext(),20);
        }

        // The parent's height spec is ignored; the view reports its own computed height and the
        // 97% width.
        setMeasuredDimension(viewWidth,viewHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int viewWidth = r - l;

        int defaultMargin = Utils.convertDpToPx(getContext(),10);

        if (moreButtonView.getVisibility() == View.VISIBLE){
            // The button's right edge sits 6 dp inside the view's right edge and its top 10 dp
            // from the view's top.
            int buttonRight = viewWidth - Utils.convertDpToPx(getContext(),6);
            int buttonLeft = buttonRight - moreButtonView.getMeasuredWidth();

            int buttonTop = Utils.convertDpToPx(getContext(),10);
            int buttonBottom = buttonTop + moreButtonView.getMeasuredHeight();

            moreButtonView.layout(buttonLeft,buttonTop,buttonRight,buttonBottom);
        }

        int textViewTop = defaultMargin;
        if (moreButtonView.getVisibility() == View.VISIBLE){
            // Centres the title vertically on the button and relies on the button having just been
            // laid out; a 48 px button at top 26 and a 20 px title give a title top of 26 + 14 =
            // 40.
            textViewTop = moreButtonView.getTop() + (moreButtonView.getMeasuredHeight() - titleTextView.getMeasuredHeight()) / 2 ;
        }

        int textViewLeft = defaultMargin;
        int textViewRight = textViewLeft + titleTextView.getMeasuredWidth();
        int textViewBottom = textViewTop + titleTextView.getMeasuredHeight();

        titleTextView.layout(textViewLeft,textViewTop,textViewRight,textViewBottom);

        int horizontalSpacing = defaultMargin;

        // The separator starts 10 dp right of the title with its top at the title's vertical
        // middle; it reads the title's laid-out position, so the title must be placed first.
        int separatorLeft = titleTextView.getRight() + horizontalSpacing;
        int separatorTop = titleTextView.getTop() + titleTextView.getMeasuredHeight() / 2;

        int separatorRight = separatorLeft + separatorView.getMeasuredWidth();
        int separatorBottom = separatorTop + separatorView.getMeasuredHeight();

        separatorView.layout(separatorLeft,separatorTop,separatorRight,separatorBottom);

        // The pager sits 10 dp below the title and 10 dp from the left edge, with the width and
        // height fixed in onMeasure.
        int pagerViewTop = titleTextView.getBottom() + defaultMargin;

        int pagerViewLeft = defaultMargin;
        int pagerViewRight = pagerViewLeft + viewPager.getMeasuredWidth();
        int pagerViewBottom = pagerViewTop + viewPager.getMeasuredHeight();

        viewPager.layout(pagerViewLeft,pagerViewTop,pagerViewRight,pagerViewBottom);

        if (dotsIndicatorView.getVisibility() == View.VISIBLE){
            // The dots are centred horizontally and hang 5 dp below the pager's bottom, which must
            // already be laid out.
            int dotsViewLeft = (viewWidth - dotsIndicatorView.getMeasuredWidth()) / 2;

            int dotsViewTop = viewPager.getBottom() + Utils.convertDpToPx(getContext(),5);

            int dotsViewRight = dotsViewLeft + dotsIndicatorView.getMeasuredWidth();
            int dotsViewBottom = dotsViewTop + dotsIndicatorView.getMeasuredHeight();

            dotsIndicatorView.layout(dotsViewLeft,dotsViewTop,dotsViewRight,dotsViewBottom);
        }
    }

    //Utils
    /**
     * Class used to have a callback with fragment
     */
    public interface AssociatedApplicationsViewCallback {
        /**
         * Action used when user click on plus button on associated applications view
         * @param collectionId collection identifier
         */
        void onPlusButtonClicked(String collectionId);
    }

    /**
     * Class used to regroup data to give data to the view
     */
    public static class AssociatedApplicationsViewAdapter {
        /**
         * Associated applications view title
         */
        public String title;

        /**
         * Change the visibility of more button view
         */
        public boolean isMoreButtonEnabled;

        /**
         * Associated applications dots count
         */
        public int dotsCount;
    }
}
