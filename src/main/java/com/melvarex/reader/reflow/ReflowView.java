package com.melvarex.reader.reflow;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.melvarex.utils.Utils;
import com.tordarex.grimper.R;

import java.lang.ref.WeakReference;

/**
 * A 50dp menu bar holds the close, zoom and article-list buttons, with the pager below it. On
 * tablets in landscape, the 300dp article list stays docked at the left and the pager narrows to
 * make room. Elsewhere the list slides in over the pager behind a grey shade.
 */
public class ReflowView extends ViewGroup {

    private ViewPager2 viewPager;

    private View closeButton;
    private View zoomOutImageView;
    private View zoomInImageView;
    private View menuBackground;
    private View tutorialLeftArrow;
    private View tutorialRightArrow;
    private View tutorialSwipeIndicationView;
    private View articleListButtonView;
    private View greyView;

    private FrameLayout listContainerLayout;

    private static final int ANIMATION_DURATION = 200;

    /**
     * Held weakly. Every use checks get() for null, and nothing is dispatched while no callback is
     * set.
     */
    private WeakReference<ReflowViewCallback> reflowViewCallbackWeakReference;

    /**
     * A single listener dispatches on the view id. Any id not listed here does nothing.
     */
    private final View.OnClickListener onButtonsClickListener = view -> {
        if (reflowViewCallbackWeakReference.get() != null) {
            if (view.getId() == R.id.close_reflow_image_view) {
                reflowViewCallbackWeakReference.get().onClose();
            } else if (view.getId() == R.id.zoom_in_image_view) {
                reflowViewCallbackWeakReference.get().onZoomInClicked();
            } else if (view.getId() == R.id.zoom_out_image_view) {
                reflowViewCallbackWeakReference.get().onZoomOutClicked();
            } else if (view.getId() == R.id.tutorial_to_left_image_view) {
                reflowViewCallbackWeakReference.get().onArrowLeftClicked();
            } else if (view.getId() == R.id.tutorial_to_right_image_view) {
                reflowViewCallbackWeakReference.get().onArrowRightClicked();
            }
        }
    };

    /**
     * Only GONE and VISIBLE toggle the list, and an INVISIBLE list is left as it is. The callback
     * is notified after the toggle in every case.
     */
    private final View.OnClickListener onArticleListButtonClickListener = view -> {
        if (listContainerLayout.getVisibility() == View.GONE) {
            showArticlesListContainerView();
        } else if (listContainerLayout.getVisibility() == View.VISIBLE) {
            hideArticlesListContainerView();
        }
        if (reflowViewCallbackWeakReference.get() != null) {
            reflowViewCallbackWeakReference.get().onListButtonClicked();
        }
    };

    /**
     * Creates a new reflow view.
     *
     * @param context The context the view is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public ReflowView(Context context) {
        super(context);
    }

    /**
     * Constructor that is called when inflating a view from XML. This is called
     * when a view is being constructed from an XML file, supplying attributes
     * that were specified in the XML file. This version uses a default style of
     * 0, so the only attribute values applied are those in the Context's Theme
     * and the given AttributeSet.
     *
     * <p>
     * The method onFinishInflate() will be called after all children have been
     * added.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public ReflowView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Perform inflation from XML and apply a class-specific base style. This
     * constructor of View allows subclasses to use their own base style when
     * they are inflating. For example, a Button class's constructor would call
     * this version of the super class constructor and supply
     * <code>R.attr.buttonStyle</code> for <var>defStyle</var>; this allows the
     * theme's button style to modify all the base view attributes (in
     * particular its background) as well as the Button class's attributes.
     *
     * @param context  The Context the view is running in, through which it can
     *                 access the current theme, resources, etc.
     * @param attrs    The attributes of the XML tag that is inflating the view.
     * @param defStyle The default style to apply to this view. If 0, no style
     *                 will be applied (beyond what is included in the theme). This may
     *                 either be an attribute resource, whose value will be retrieved
     *                 from the current theme, or an explicit style resource.
     */
    public ReflowView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initView();
    }

    private void initView() {
        // components initialization
        menuBackground = findViewById(R.id.menu_background);

        closeButton = findViewById(R.id.close_reflow_image_view);
        closeButton.setOnClickListener(onButtonsClickListener);

        zoomInImageView = findViewById(R.id.zoom_in_image_view);
        zoomInImageView.setOnClickListener(onButtonsClickListener);

        zoomOutImageView = findViewById(R.id.zoom_out_image_view);
        zoomOutImageView.setOnClickListener(onButtonsClickListener);

        tutorialLeftArrow = findViewById(R.id.tutorial_to_left_image_view);
        tutorialLeftArrow.setOnClickListener(onButtonsClickListener);

        tutorialRightArrow = findViewById(R.id.tutorial_to_right_image_view);
        tutorialRightArrow.setOnClickListener(onButtonsClickListener);

        tutorialSwipeIndicationView = findViewById(R.id.tutorial_swipe_layout);

        articleListButtonView = findViewById(R.id.articles_list_button_view);
        articleListButtonView.setOnClickListener(onArticleListButtonClickListener);

        viewPager = findViewById(R.id.view_pager);
        viewPager.setPageTransformer(new ZoomOutPageTransformer());
        // Register a callback to check when pages change
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                if (reflowViewCallbackWeakReference.get() != null) {
                    reflowViewCallbackWeakReference.get().onArticlePageChanged(position);
                }
            }
        });

        greyView = findViewById(R.id.grey_view);
        // The grey shade shares the list-button listener, so tapping the shaded area closes the
        // open list.
        greyView.setOnClickListener(onArticleListButtonClickListener);

        listContainerLayout = findViewById(R.id.list_container);

        // Starts as an empty reference, so the listeners can call get() before a callback is set.
        reflowViewCallbackWeakReference = new WeakReference<>(null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(this, (view, windowInsetsCompat) -> {
                // Apply the system bar insets as padding, used later in onLayout
                view.setPadding(
                        windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars()).left,
                        windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars()).top,
                        windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars()).right,
                        windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
                );

                return windowInsetsCompat;
            });
        }
    }

    public ViewPager2 getViewPager() {
        return viewPager;
    }


    public void setReflowViewCallback(ReflowViewCallback reflowViewCallback) {
        reflowViewCallbackWeakReference = new WeakReference<>(reflowViewCallback);
    }

    /**
     * Selecting the item already shown fires no page change, which is the case for index 0 on a
     * fresh pager. So index 0 is reported directly. If the pager was on another page, index 0 can
     * be reported twice.
     */
    public void showHtmlPageAtIndex(int pageNumber) {
        viewPager.setCurrentItem(pageNumber);
        if (0 == pageNumber) {
            //notifying the callback explicitly for the first item
            if (reflowViewCallbackWeakReference.get() != null) {
                reflowViewCallbackWeakReference.get().onArticlePageChanged(pageNumber);
            }
        }
    }

    public void resolveArticleListVisibilityForOrientation() {
        // The docked mode needs no toggle button, and the overlay mode starts with the list
        // closed.
        if (articlesListMustStayVisible()) {
            articleListButtonView.setVisibility(GONE);
            listContainerLayout.setVisibility(VISIBLE);
        } else {
            articleListButtonView.setVisibility(VISIBLE);
            listContainerLayout.setVisibility(GONE);
        }

        //hiding the grey shadow whatever the orientation
        greyView.setVisibility(GONE);
    }

    public void showArticlesListContainerView() {
        // Swiping is disabled while the overlay list is open, and hideArticlesListContainerView
        // enables it again.
        viewPager.setEnabled(false);

        listContainerLayout.setVisibility(VISIBLE);
        // The list starts one full measured height above its place and slides down to 0. This
        // needs a prior measure pass, or the height is 0 and the list appears without sliding.
        listContainerLayout.setTranslationY(-listContainerLayout.getMeasuredHeight());
        listContainerLayout.animate().setInterpolator(new AccelerateDecelerateInterpolator()).translationY(0).setDuration(ANIMATION_DURATION);

        greyView.setVisibility(VISIBLE);
        greyView.setAlpha(0);
        // The shade fades from 0 to 0.65 over the same 200 ms.
        greyView.animate().setInterpolator(new AccelerateDecelerateInterpolator()).alpha(0.65f).setDuration(ANIMATION_DURATION);
    }

    public void hideArticlesListContainerView() {
        viewPager.setEnabled(true);

        // Both views stay VISIBLE and clickable until the 200 ms slide-out ends. Only the end
        // action sets them to GONE.
        greyView.animate().setInterpolator(new AccelerateDecelerateInterpolator()).alpha(0).setDuration(ANIMATION_DURATION);

        listContainerLayout.animate().setInterpolator(new AccelerateDecelerateInterpolator()).translationY(-listContainerLayout.getMeasuredHeight())
                .setDuration(ANIMATION_DURATION).withEndAction(() -> {
                    listContainerLayout.setVisibility(GONE);
                    greyView.setVisibility(GONE);
                }
        );
    }

    public void showTutorialCentralView() {
        if (tutorialSwipeIndicationView.getVisibility() != View.VISIBLE) {
            tutorialSwipeIndicationView.setVisibility(VISIBLE);
        }
    }

    public void hideTutorialCentralView() {
        if (tutorialSwipeIndicationView.getVisibility() == View.VISIBLE) {
            tutorialSwipeIndicationView.setVisibility(GONE);
        }
    }

    public void showTutorialArrows() {
        // Visibility changes only when the fade ends. A GONE arrow therefore stays hidden during
        // the fade-in and then shows at full alpha.
        tutorialLeftArrow.animate().setDuration(ANIMATION_DURATION).alpha(1f).setInterpolator(new AccelerateDecelerateInterpolator()).withEndAction(
                () -> tutorialLeftArrow.setVisibility(VISIBLE));
        tutorialRightArrow.animate().setDuration(ANIMATION_DURATION).alpha(1f).setInterpolator(new AccelerateDecelerateInterpolator()).withEndAction(
                () -> tutorialRightArrow.setVisibility(VISIBLE));
    }

    public void hideTutorialArrows() {
        tutorialLeftArrow.animate().setDuration(ANIMATION_DURATION).alpha(0f).setInterpolator(new AccelerateDecelerateInterpolator()).withEndAction(
                () -> tutorialLeftArrow.setVisibility(GONE));
        tutorialRightArrow.animate().setDuration(ANIMATION_DURATION).alpha(0f).setInterpolator(new AccelerateDecelerateInterpolator()).withEndAction(
                () -> tutorialRightArrow.setVisibility(GONE));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // measure the main layout width (always full width and 50dp height)
        menuBackground.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(),50), MeasureSpec.EXACTLY));

        // Half the menu height. For example, a 50dp bar at density 3 is 150 px, so the close
        // button is 75 px square and each zoom button is 150 × 9 / 10 = 135 px.
        int globalEdgeMargin = menuBackground.getMeasuredHeight() / 2;
        // measure the close button (width and height are half the menu height)
        closeButton.measure(MeasureSpec.makeMeasureSpec(globalEdgeMargin, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(globalEdgeMargin, MeasureSpec.EXACTLY));
        //measure zoom-in image size
        zoomInImageView.measure(MeasureSpec.makeMeasureSpec(menuBackground.getMeasuredHeight() * 9 / 10, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(menuBackground.getMeasuredHeight() * 9 / 10, MeasureSpec.EXACTLY));
        //measure zoom-out image size
        zoomOutImageView.measure(MeasureSpec.makeMeasureSpec(menuBackground.getMeasuredHeight() * 9 / 10, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(menuBackground.getMeasuredHeight() * 9 / 10, MeasureSpec.EXACTLY));
        //measure the article list button view if visible
        if (articleListButtonView.getVisibility() == VISIBLE) {
            // Views skipped here are also skipped in onLayout, which checks the same visibility.
            articleListButtonView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(globalEdgeMargin, MeasureSpec.EXACTLY));
        }
        // These are arrow sizes in dp, with a larger pair on tablets.
        int arrowWidth = 26;
        int arrowHeight = 42;
        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            arrowWidth = 28;
            arrowHeight = 46;
        }
        //measure tutorial left arrow image size
        if (tutorialLeftArrow.getVisibility() == View.VISIBLE) {
            tutorialLeftArrow.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(),arrowWidth), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(),arrowHeight), MeasureSpec.EXACTLY));
        }
        //measure tutorial right arrow image size
        if (tutorialRightArrow.getVisibility() == View.VISIBLE) {
            tutorialRightArrow.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(),arrowWidth), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(),arrowHeight), MeasureSpec.EXACTLY));
        }
        //measure tutorial swipe layout size
        if (tutorialSwipeIndicationView.getVisibility() == View.VISIBLE) {
            tutorialSwipeIndicationView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(),165), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(),165), MeasureSpec.EXACTLY));
        }

        //measure the list container view
        listContainerLayout.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(),300), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height - menuBackground.getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));

        //if articles list is visible, calculate width by subtracting list container layout's width
        if (articlesListMustStayVisible()){
            // In docked mode the pager loses the 300dp list width. The list is also forced VISIBLE
            // on every measure, even if it was hidden elsewhere.
            width -= listContainerLayout.getMeasuredWidth();
            listContainerLayout.setVisibility(VISIBLE);
        }

        //measure the view pager size
        viewPager.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height - menuBackground.getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));

        //measure the grey view size
        greyView.measure(MeasureSpec.makeMeasureSpec(viewPager.getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(viewPager.getMeasuredHeight(), MeasureSpec.EXACTLY));

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Docked mode needs both the tablet resource flag and the landscape orientation.
     */
    public boolean articlesListMustStayVisible(){
        return (
                getResources().getBoolean(R.bool.deviceIsATablet) &&
                        getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
        );
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int paddingStart = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingEnd = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        // setting up the menu background position
        int menuBackRight = r - l - paddingEnd;
        int menuBackBottom = paddingTop + menuBackground.getMeasuredHeight();
        menuBackground.layout(paddingStart, paddingTop, menuBackRight, menuBackBottom);

        // This is a quarter of the menu height when the close button is half of it. For example,
        // (150 − 75) / 2 = 37 px.
        int edgeMargin = (menuBackground.getMeasuredHeight() - closeButton.getMeasuredHeight()) / 2;

        // setting up the Close button position
        int closeRight = menuBackRight - edgeMargin;
        int closeLeft = closeRight - closeButton.getMeasuredWidth();
        int closeTop = paddingTop + edgeMargin;
        int closeBottom = closeTop + closeButton.getMeasuredHeight();
        closeButton.layout(closeLeft, closeTop, closeRight, closeBottom);

        // setting up the zoom-in button position
        int zoomInTop = paddingTop + (menuBackground.getMeasuredHeight() - zoomInImageView.getMeasuredHeight()) / 2;
        int zoomInBottom = zoomInTop + zoomInImageView.getMeasuredHeight();
        // This reads the close button's left edge set just above, so the close button must be laid
        // out first.
        int zoomInRight = closeButton.getLeft() - edgeMargin;
        int zoomInLeft = zoomInRight - zoomInImageView.getMeasuredWidth();
        zoomInImageView.layout(zoomInLeft, zoomInTop, zoomInRight, zoomInBottom);

        // setting up the zoom-out button position
        int zoomOutTop = zoomInImageView.getTop();
        int zoomOutBottom = zoomOutTop + zoomOutImageView.getMeasuredHeight();
        int zoomOutRight = zoomInLeft - (Utils.convertDpToPx(getContext(),7));
        int zoomOutLeft = zoomOutRight - zoomOutImageView.getMeasuredWidth();
        zoomOutImageView.layout(zoomOutLeft, zoomOutTop, zoomOutRight, zoomOutBottom);

        //setting up the articles list button position
        if (articleListButtonView.getVisibility() == VISIBLE) {
            // The list button uses the same gap from the left edge that the close button keeps
            // from the right edge.
            int articlesListButtonLeft = paddingStart + ((menuBackground.getMeasuredHeight() - closeButton.getMeasuredHeight()) / 2);
            int articlesListButtonTop = paddingTop + (menuBackground.getMeasuredHeight() - articleListButtonView.getMeasuredHeight()) / 2;
            int articlesListButtonRight = articlesListButtonLeft + articleListButtonView.getMeasuredWidth();
            int articlesListButtonBottom = articlesListButtonTop + articleListButtonView.getMeasuredHeight();
            articleListButtonView.layout(articlesListButtonLeft, articlesListButtonTop, articlesListButtonRight, articlesListButtonBottom);
        }

        //setting up the tutorial left arrow position
        if (tutorialLeftArrow.getVisibility() == VISIBLE) {
            // In docked mode the left arrow sits just right of the list instead of at the view's
            // edge.
            int listWidth = 0;
            if (articlesListMustStayVisible()) {
                listWidth = listContainerLayout.getMeasuredWidth();
            }
            int tutorialLeftArrowViewLeft = listWidth;
            int tutorialLeftArrowViewTop = (getMeasuredHeight() - tutorialLeftArrow.getMeasuredHeight()) / 2;
            int tutorialLeftArrowViewRight = tutorialLeftArrow.getMeasuredWidth() + tutorialLeftArrowViewLeft;
            int tutorialLeftArrowViewBottom = tutorialLeftArrow.getMeasuredHeight() + tutorialLeftArrowViewTop;
            tutorialLeftArrow.layout(tutorialLeftArrowViewLeft, tutorialLeftArrowViewTop, tutorialLeftArrowViewRight, tutorialLeftArrowViewBottom);
        }

        //setting up the tutorial right arrow position
        if (tutorialRightArrow.getVisibility() == VISIBLE) {
            // Both arrows are centred on the whole view height, including the menu bar.
            int tutorialRightArrowViewLeft = getMeasuredWidth() - tutorialRightArrow.getMeasuredWidth();
            int tutorialRightArrowViewTop = (getMeasuredHeight() - tutorialRightArrow.getMeasuredHeight()) / 2;
            int tutorialRightArrowViewRight = tutorialRightArrow.getMeasuredWidth() + tutorialRightArrowViewLeft;
            int tutorialRightArrowViewBottom = tutorialRightArrow.getMeasuredHeight() + tutorialRightArrowViewTop;
            tutorialRightArrow.layout(tutorialRightArrowViewLeft, tutorialRightArrowViewTop, tutorialRightArrowViewRight, tutorialRightArrowViewBottom);
        }

        //setting up the tutorial swipe view position
        if (tutorialSwipeIndicationView.getVisibility() == VISIBLE) {
            int tutorialSwipeViewLeft = (getMeasuredWidth() - tutorialSwipeIndicationView.getMeasuredWidth()) / 2;
            if (articlesListMustStayVisible()) {
                // Centres the view in the area right of the docked list. For example, a width of
                // 2000, a list of 900 and a view of 495 give 900 + 605 / 2 = 1202.
                tutorialSwipeViewLeft = listContainerLayout.getMeasuredWidth() + ((getMeasuredWidth() - listContainerLayout.getMeasuredWidth() - tutorialSwipeIndicationView.getMeasuredWidth()) / 2);
            }
            int tutorialSwipeViewTop = (getMeasuredHeight() - tutorialSwipeIndicationView.getMeasuredHeight()) / 2;
            int tutorialSwipeViewRight = tutorialSwipeViewLeft + tutorialSwipeIndicationView.getMeasuredWidth();
            int tutorialSwipeViewBottom = tutorialSwipeViewTop + tutorialSwipeIndicationView.getMeasuredHeight();
            tutorialSwipeIndicationView.layout(tutorialSwipeViewLeft, tutorialSwipeViewTop, tutorialSwipeViewRight, tutorialSwipeViewBottom);
        }

        //setting up the html view position
        // In docked mode the pager starts right of the list, at the width it was measured.
        int htmlViewLeft = articlesListMustStayVisible() ? listContainerLayout.getMeasuredWidth() : 0;
        int htmlViewTop = paddingTop + menuBackground.getMeasuredHeight();
        int htmlViewBottom = b - t - paddingBottom;
        viewPager.layout(htmlViewLeft, htmlViewTop, htmlViewLeft + viewPager.getMeasuredWidth(), htmlViewBottom);

        //setting up the grey view position
        int greyViewBottom = b - t - paddingBottom;
        // When the shade is not VISIBLE it is not laid out, and it keeps its previous bounds.
        if (greyView.getVisibility() == VISIBLE) {
            greyView.layout(htmlViewLeft, htmlViewTop, htmlViewLeft + greyView.getMeasuredWidth(), greyViewBottom);
        }

        //setting up the list container position
        int listContainerBottom = b - t - paddingBottom;
        if (listContainerLayout.getVisibility() == VISIBLE) {
            // The list sits at the left padding, under the menu bar, down to the bottom padding.
            listContainerLayout.layout(paddingStart, htmlViewTop, listContainerLayout.getMeasuredWidth() + paddingStart, listContainerBottom);
        }
    }

    /**
     * position is the page's offset from the centred page in page widths. Pages within one width
     * shrink toward 0.85 and fade toward 0.5.
     */
    private static class ZoomOutPageTransformer implements ViewPager2.PageTransformer {
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        public void transformPage(@NonNull View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0f);

            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                if (position < 0) {
                    // This pulls the shrunk page back toward the centre, less half the vertical
                    // margin. For example, a 1000×1600 page at scale 0.9 has margins of 50 and 80,
                    // so its translation is 50 − 40 = 10.
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Fade the page, never below MIN_ALPHA
                view.setAlpha(Math.max(MIN_ALPHA, 1 - Math.abs(position)));

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0f);
            }
        }
    }

    public interface ReflowViewCallback {
        void onArticlePageChanged(int currentPosition);

        void onClose();

        void onZoomInClicked();

        void onZoomOutClicked();

        void onListButtonClicked();

        void onArrowLeftClicked();

        void onArrowRightClicked();
    }

}
