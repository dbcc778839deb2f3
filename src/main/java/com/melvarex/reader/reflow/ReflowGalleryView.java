/*
 * Lays out a header band holding a centred page-number label and a back button, with a ViewPager2
 * filling the space below it, and forwards page selections and back-button clicks to a listener
 * held through a weak reference. The children are looked up by id in onFinishInflate, so the
 * inflated layout must contain all three, and both onMeasure and onLayout size things from
 * headerMenuHeight. On API 35 and up, system bar insets are turned into padding, which onMeasure
 * and onLayout then subtract. Pages animate with a depth transition that fades and shrinks the
 * page being left.
 */
package com.melvarex.reader.reflow;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.tordarex.grimper.R;

import java.lang.ref.WeakReference;

public class ReflowGalleryView extends ViewGroup {

    private ViewPager2 viewPager;
    private TextView pageNumberTextView;
    private View goBackButtonView;

    /**
     * Band height in pixels, read from the toolbar_height dimension; the label and button are
     * centred vertically inside it and the pager starts right below it.
     */
    private int headerMenuHeight;

    /**
     * Held weakly so this view does not keep the listener alive. initView resets it to an empty
     * reference, so a listener set before inflation finishes is lost.
     */
    private WeakReference<ReflowGalleryViewCallback> reflowGalleryViewCallbackWeakReference;

    private final ViewPager2.OnPageChangeCallback onPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            // get() can return null when no listener was set or it has been collected, so each use
            // checks it first.
            if (reflowGalleryViewCallbackWeakReference.get() != null) {
                reflowGalleryViewCallbackWeakReference.get().onGalleryPageChanged(position);
            }
        }
    };

    private final View.OnClickListener onClickListener = view -> {
        if (reflowGalleryViewCallbackWeakReference.get() != null) {
            reflowGalleryViewCallbackWeakReference.get().onBackButtonClicked();
        }
    };

    public ReflowGalleryView(Context context) {
        super(context);
    }

    public ReflowGalleryView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ReflowGalleryView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Runs after the XML children are added, so findViewById succeeds here; a view built only
        // through the one-argument constructor never inflates them, and the fields stay null.
        initView();
    }

    private void initView() {
        // components initialization
        pageNumberTextView = findViewById(R.id.page_number_text_view);

        goBackButtonView = findViewById(R.id.go_back_button_view);
        goBackButtonView.setOnClickListener(onClickListener);
        viewPager = findViewById(R.id.gallery_page_viewer);
        viewPager.setPageTransformer(new DepthPageTransformer());
        viewPager.registerOnPageChangeCallback(onPageChangeCallback);

        // getDimension returns float pixels; the cast truncates, e.g. 56.7 becomes 56.
        headerMenuHeight = (int) getResources().getDimension(R.dimen.toolbar_height);

        reflowGalleryViewCallbackWeakReference = new WeakReference<>(null);

        // Below API 35 no listener is set, so the padding stays as inflated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(this, (view, windowInsetsCompat) -> {
                // Apply the system bar insets as padding, used later in onLayout
                view.setPadding(
                        windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars()).left,
                        windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars()).top,
                        windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars()).right,
                        windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
                );

                // Returning the insets unconsumed lets child views receive them too.
                return windowInsetsCompat;
            });
        }
    }

    /**
     * Call this only after onFinishInflate, or initView will overwrite it.
     */
    public void setReflowGalleryViewCallback(ReflowGalleryViewCallback reflowGalleryViewCallback) {
        reflowGalleryViewCallbackWeakReference = new WeakReference<>(reflowGalleryViewCallback);
    }

    public ViewPager2 getViewPager() {
        return viewPager;
    }

    public void setPageNumberLabel(String pageNumberLabel) {
        pageNumberTextView.setText(pageNumberLabel);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // With a 56 px band this is 28 px, which becomes the back button's exact height.
        int globalEdgeMargin = headerMenuHeight / 2;

        // UNSPECIFIED lets the label take its natural text size; onLayout then centres whatever
        // size it chose.
        pageNumberTextView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        goBackButtonView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(globalEdgeMargin, MeasureSpec.EXACTLY)
        );

        // The pager gets the full width and the total height minus the header band and the top
        // and bottom padding, as onLayout places it.
        viewPager.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height - headerMenuHeight - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int paddingStart = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingEnd = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        // setting up the title position
        int pageNumberLeft = paddingStart + ((r - paddingEnd - l - paddingStart - pageNumberTextView.getMeasuredWidth()) / 2);
        // Example: top padding 24, band 56, label 20 tall gives top 24 + (56 - 20) / 2 = 42.
        int pageNumberTop = paddingTop + ((headerMenuHeight - pageNumberTextView.getMeasuredHeight()) / 2);
        int pageNumberRight = pageNumberLeft + pageNumberTextView.getMeasuredWidth();
        int pageNumberBottom = pageNumberTop + pageNumberTextView.getMeasuredHeight();
        pageNumberTextView.layout(pageNumberLeft, pageNumberTop, pageNumberRight, pageNumberBottom);

        // setting up the back button position
        int backLeft = paddingStart + ((headerMenuHeight - goBackButtonView.getMeasuredHeight()) / 2);
        // backLeft reuses the vertical offset, so the button sits as far from the left edge as
        // from the band's top; band 56 and button 28 give 14 px on both sides.
        int backTop = paddingTop + ((headerMenuHeight - goBackButtonView.getMeasuredHeight()) / 2);
        int backRight = backLeft + goBackButtonView.getMeasuredWidth();
        int backBottom = backTop + goBackButtonView.getMeasuredHeight();
        goBackButtonView.layout(backLeft, backTop, backRight, backBottom);

        //setting up the view pager position
        int viewPagerTop = paddingTop + headerMenuHeight;
        // The pager runs from below the band to the bottom padding and spans the full width.
        int viewPagerBottom = b - t - paddingBottom;
        // Left and right padding are ignored, so the pager spans the whole width from 0 to r - l.
        viewPager.layout(0, viewPagerTop, r - l, viewPagerBottom);
    }

    /**
     * position is the page's offset from the current page: 0 is centred, -1 one page to the left,
     * 1 one page to the right.
     */
    private static class DepthPageTransformer implements ViewPager2.PageTransformer {
        private static final float MIN_SCALE = 0.75f;

        public void transformPage(@NonNull View view, float position) {
            int pageWidth = view.getWidth();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0f);

            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1f);
                // Translation and scale are reset because a page can arrive here still carrying
                // the values set for the (0,1] case.
                view.setTranslationX(0f);
                view.setScaleX(1f);
                view.setScaleY(1f);

            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);

                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
                // Example: at position 0.5 the scale is 0.75 + 0.25 * 0.5 = 0.875 and alpha is
                // 0.5. The translation of -pageWidth * position keeps the page fixed while the
                // next page slides over it.
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0f);
            }
        }
    }

    /**
     * Both methods are called from the view's listeners: page changes from the pager, and the back
     * action from the button click.
     */
    public interface ReflowGalleryViewCallback {
        void onGalleryPageChanged(int currentPosition);

        void onBackButtonClicked();
    }
}
