/*
 * A hand-laid-out popup view that stacks a centred title, two radio groups and a row of two text
 * buttons, and reports the chosen search options to a weakly held callback. onFinishInflate looks
 * up the children and gives both buttons one shared click listener, so measuring and
 * setSearchOptions need inflation to have finished. Options travel as a two-element int array.
 * setSearchOptions checks the radio button at child index value plus one in each group, and the
 * confirm handler rebuilds the array from the ids of the checked buttons. The height is the sum of
 * the children's heights plus 80 dp of fixed spacing, and the width is whatever the parent offers.
 */
package com.melvarex.views.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melvarex.utils.Utils;
import com.tordarex.grimper.R;

import java.lang.ref.WeakReference;

public class SearchOptionsPopupView extends ViewGroup {

    private TextView titleTextView;
    private RadioGroup keywordCombinationRadioGroup;
    private RadioGroup sortByRadioGroup;
    private TextView positiveButton;
    private TextView negativeButton;

    /**
     * initView resets this to an empty reference, so a callback has to be set after inflation.
     */
    private WeakReference<SearchOptionsPopupViewCallback> searchOptionsPopupViewCallbackWeakReference;

    public SearchOptionsPopupView(Context context) {
        super(context);
    }

    public SearchOptionsPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchOptionsPopupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initView();
    }

    private void initView() {
        titleTextView = findViewById(R.id.title_text_view);
        keywordCombinationRadioGroup = findViewById(R.id.keyword_combination_option);
        sortByRadioGroup = findViewById(R.id.sort_by_option);

        positiveButton = findViewById(R.id.positive_button);
        positiveButton.setOnClickListener(onClickListener);

        negativeButton = findViewById(R.id.negative_button);
        negativeButton.setOnClickListener(onClickListener);

        // Starts empty so the click listener can call get() without a null check on the reference
        // itself.
        searchOptionsPopupViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setSearchOptionsPopupViewCallback(
            SearchOptionsPopupView.SearchOptionsPopupViewCallback searchOptionsPopupViewCallback) {
        this.searchOptionsPopupViewCallbackWeakReference = new WeakReference<>(
                searchOptionsPopupViewCallback
        );
    }

    /**
     * Child v + 1 is checked for option value v. For example, {2, 1} checks child 3 of the keyword
     * group and child 2 of the sort group. An array with fewer than two entries throws, and an
     * index past the last child makes getChildAt return null.
     */
    public void setSearchOptions(int[] options) {
        ((RadioButton) keywordCombinationRadioGroup.getChildAt(options[0] + 1)).setChecked(true);
        ((RadioButton) sortByRadioGroup.getChildAt(options[1] + 1)).setChecked(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the sizes are used and the spec modes are ignored, so the view takes the full
        // offered width even under AT_MOST.
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        // The title and both buttons are measured at their natural size. The radio groups are
        // capped at the parent's width.
        titleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        keywordCombinationRadioGroup.measure(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        sortByRadioGroup.measure(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        positiveButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        negativeButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Only one button height is added because both buttons share a row. The 80 dp covers the
        // 65 dp of gaps placed in onLayout (15 above the title, 15, 20 and 15 between rows), which
        // leaves about 15 dp below the buttons.
        int height = titleTextView.getMeasuredHeight() +
                keywordCombinationRadioGroup.getMeasuredHeight() +
                sortByRadioGroup.getMeasuredHeight() +
                positiveButton.getMeasuredHeight() +
                Utils.convertDpToPx(getContext(), 80);

        int width = parentWidth;

        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );
    }

    /**
     * Used for the title's top offset, the left inset of both groups, and the gaps after the title
     * and after the sort group. The gap after the keyword group is a fixed 20 dp instead.
     */
    private static final float MARGIN_BETWEEN_ITEMS_IN_DP = 15f;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int paddingLeft;
        int paddingTop = Utils.convertDpToPx(getContext(), (int) (MARGIN_BETWEEN_ITEMS_IN_DP));
        int right;
        int bottom;

        int parentWidth = r - l;

        // Centres the title horizontally. For example, a 600 px parent and a 200 px title give
        // left 200 and right 400.
        paddingLeft = (parentWidth - titleTextView.getMeasuredWidth()) / 2;
        right = paddingLeft + titleTextView.getMeasuredWidth();
        bottom = paddingTop + titleTextView.getMeasuredHeight();
        titleTextView.layout(paddingLeft, paddingTop, right, bottom);

        // Each group is left-aligned at a 15 dp inset and placed below the bottom of the child
        // laid out before it.
        paddingLeft = Utils.convertDpToPx(getContext(), (int) MARGIN_BETWEEN_ITEMS_IN_DP);
        paddingTop = titleTextView.getBottom() +Utils.convertDpToPx(getContext(), (int)
                MARGIN_BETWEEN_ITEMS_IN_DP);
        right = paddingLeft + keywordCombinationRadioGroup.getMeasuredWidth();
        bottom = paddingTop + keywordCombinationRadioGroup.getMeasuredHeight();
        keywordCombinationRadioGroup.layout(paddingLeft, paddingTop, right, bottom);

        paddingLeft = Utils.convertDpToPx(getContext(), (int) MARGIN_BETWEEN_ITEMS_IN_DP);
        paddingTop = keywordCombinationRadioGroup.getBottom() + Utils.convertDpToPx(getContext(), 20);
        right = paddingLeft + sortByRadioGroup.getMeasuredWidth();
        bottom = paddingTop + sortByRadioGroup.getMeasuredHeight();
        sortByRadioGroup.layout(paddingLeft, paddingTop, right, bottom);

        // The buttons sit either side of the centre with a 10 dp gap on each side and share the
        // same top. At width 600 with 10 dp = 30 px, the positive button starts at 330 and the
        // negative button ends at 270.
        int parentCenterHorizontally = parentWidth / 2;
        paddingLeft = parentCenterHorizontally + Utils.convertDpToPx(getContext(), 10);
        paddingTop = sortByRadioGroup.getBottom() +Utils.convertDpToPx(getContext(), (int)
                MARGIN_BETWEEN_ITEMS_IN_DP);
        right = paddingLeft + positiveButton.getMeasuredWidth();
        bottom = paddingTop + positiveButton.getMeasuredHeight();
        positiveButton.layout(paddingLeft, paddingTop, right, bottom);

        int rightAlignedPosition = parentCenterHorizontally - Utils.convertDpToPx(getContext(), 10);
        paddingLeft = rightAlignedPosition - negativeButton.getMeasuredWidth();
        right = rightAlignedPosition;
        bottom = paddingTop + negativeButton.getMeasuredHeight();
        negativeButton.layout(paddingLeft, paddingTop, right, bottom);
    }

    /**
     * Does nothing unless a callback is still alive. The two buttons are told apart by view id.
     */
    private final OnClickListener onClickListener = v -> {
        if (searchOptionsPopupViewCallbackWeakReference.get() != null) {
            if (v.getId() == R.id.positive_button) {
                // Both slots default to 0. The keyword slot becomes 1 for the "or" button or 2 for
                // the "equal" button, and the sort slot becomes 1 for the date button.
                int[] options = new int[2];

                if (keywordCombinationRadioGroup.getCheckedRadioButtonId() ==
                        R.id.keyword_combination_or_button) {

                    options[0] = 1;
                } else if (keywordCombinationRadioGroup.getCheckedRadioButtonId() ==
                        R.id.keyword_combination_equal_button) {

                    options[0] = 2;
                }

                if (sortByRadioGroup.getCheckedRadioButtonId() == R.id.sort_by_date_button) {
                    options[1] = 1;
                }

                searchOptionsPopupViewCallbackWeakReference.get().onConfirmButtonClicked(options);
            } else if (v.getId() == R.id.negative_button) {
                searchOptionsPopupViewCallbackWeakReference.get().onCancelButtonClicked();
            }
        }
    };

    /**
     * onConfirmButtonClicked receives the two-element array built by the click listener.
     */
    public interface SearchOptionsPopupViewCallback {
        void onConfirmButtonClicked(int[] options);
        void onCancelButtonClicked();
    }
}
