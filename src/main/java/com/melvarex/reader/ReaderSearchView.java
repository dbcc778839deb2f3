/*
 * Draws a search bar with a back button, a text field, previous and next buttons and a progress
 * indicator, and slides it in and out from above. Every constructor inflates the bar's own layout
 * into this ViewGroup. onMeasure and onLayout then size and place the children by hand, in a row
 * centered vertically below an optional extra top padding. Button taps, the search key on the
 * keyboard and clearing the text reach a weakly held callback. dismissView resets the text, the
 * buttons and the progress bar only after its slide-out animation ends.
 */
package com.melvarex.reader;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvarex.utils.Utils;
import com.tordarex.grimper.R;

import java.lang.ref.WeakReference;

public class ReaderSearchView extends ViewGroup {

    /**
     * Duration in milliseconds shared by the show and dismiss slides.
     */
    private static final int ANIMATION_DURATION = 300;

    /**
     * onSearchTextCleared is called both from the text watcher and from the clear-icon touch
     * listener, so one tap on the icon reaches it twice.
     */
    public interface ReaderSearchViewCallback {
        void onExitButtonClicked();
        void onPreviousButtonClicked();
        void onNextButtonClicked();
        void onSearchConfirmed(String keyword);
        void onSearchTextCleared();
    }

    private View backButton;
    private View previousButton;
    private View nextButton;
    private EditText searchEditText;
    private ProgressBar progressBar;

    private WeakReference<ReaderSearchViewCallback> readerSearchViewCallbackWeakReference;

    /**
     * Pixels added above the row. They are added to the measured height, and onLayout centers the
     * children in the space below them.
     */
    private int extraTopPadding = 0;

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // do nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable editable) {
            // Any edit that leaves the text empty notifies onSearchTextCleared. This includes
            // backspacing, setSearchKeyword with an empty string, and the end action of
            // dismissView.
            if (editable.length() > 0) {
                searchEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_clear, 0);
            } else {
                searchEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                if (readerSearchViewCallbackWeakReference.get() != null) {
                    readerSearchViewCallbackWeakReference.get().onSearchTextCleared();
                }
            }
        }
    };

    // A tap on the clear icon at the right edge empties the text
    private final View.OnTouchListener onTouchListener = (view, motionEvent) -> {
            // As in ReaderSearchListView, the tap region is the right padding plus the clear
            // icon's width.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP &&
                motionEvent.getX() >= searchEditText.getWidth() - searchEditText.getTotalPaddingRight()) {

                // Clearing fires the watcher's empty-text branch before the explicit callback
                // below.
                searchEditText.getText().clear();

                if (readerSearchViewCallbackWeakReference.get() != null) {
                    readerSearchViewCallbackWeakReference.get().onSearchTextCleared();
                }
                return true;
            }
            return false;
    };

    private final TextView.OnEditorActionListener onEditorActionListener = (textView, actionId, keyEvent) -> {
        // Only the search action is handled; returning false for other actions leaves them to the
        // default handling.
        if(actionId == EditorInfo.IME_ACTION_SEARCH){
            String keyword = searchEditText.getText().toString().trim();
            // Trimmed empty text is rejected without a callback, and the keyboard stays open.
            if (Utils.isEmptyString(keyword)) {
                return false;
            }

            if (readerSearchViewCallbackWeakReference.get() != null) {
                readerSearchViewCallbackWeakReference.get().onSearchConfirmed(keyword);
            }

            Utils.hideKeyboardFromView(getContext(), searchEditText);
            return true;
        }
        return false;
    };

    /**
     * One listener serves all three buttons and picks the callback method by view id; with no
     * callback registered, the click does nothing.
     */
    private final View.OnClickListener onButtonClickListener = view -> {
        if (readerSearchViewCallbackWeakReference.get() != null) {
            if (view.getId() == R.id.back_button_image_view) {
                readerSearchViewCallbackWeakReference.get().onExitButtonClicked();
            } else if (view.getId() == R.id.previous_button_image_view) {
                readerSearchViewCallbackWeakReference.get().onPreviousButtonClicked();
            } else if (view.getId() == R.id.next_button_image_view) {
                readerSearchViewCallbackWeakReference.get().onNextButtonClicked();
            }
        }
    };

    public ReaderSearchView(Context context) {
        super(context);
        initView();
    }

    public ReaderSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ReaderSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Attaching to this view adds the layout's children directly, so the findViewById calls
        // below find them here.
        inflater.inflate(R.layout.reader_search_layout, this, true);

        backButton = findViewById(R.id.back_button_image_view);
        backButton.setOnClickListener(onButtonClickListener);

        searchEditText = findViewById(R.id.search_edit_text);
        searchEditText.addTextChangedListener(textWatcher);
        searchEditText.setOnTouchListener(onTouchListener);
        searchEditText.setOnEditorActionListener(onEditorActionListener);

        previousButton = findViewById(R.id.previous_button_image_view);
        previousButton.setOnClickListener(onButtonClickListener);

        nextButton = findViewById(R.id.next_button_image_view);
        nextButton.setOnClickListener(onButtonClickListener);

        progressBar = findViewById(R.id.progress_bar);

        readerSearchViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setExtraTopPadding(int extraTopPadding) {
        this.extraTopPadding = extraTopPadding;
        // A new padding changes the measured height and the children's vertical positions, so a
        // new layout pass is needed.
        requestLayout();
    }

    public void setReaderSearchViewCallback(ReaderSearchViewCallback readerSearchViewCallback) {
        this.readerSearchViewCallbackWeakReference = new WeakReference<>(readerSearchViewCallback);
    }

    public void requestFocusForSearchText() {
        searchEditText.requestFocus();
        Utils.showKeyboard(getContext());
    }

    public String getSearchKeyword() {
        // Returns the raw text without trimming, unlike the keyword sent in onSearchConfirmed.
        return searchEditText.getText().toString();
    }

    public void setSearchKeyword(String keyword) {
        // Passing an empty string triggers onSearchTextCleared through the text watcher.
        searchEditText.setText(keyword);
    }

    public void setViewVisibility(boolean isViewVisible) {
        // GONE, not INVISIBLE, so the hidden bar takes no space in its parent's layout.
        setVisibility(isViewVisible ? VISIBLE : GONE);
    }

    public void setProgressBarVisible(boolean isVisible) {
        if (isVisible) {
            progressBar.setVisibility(VISIBLE);
        } else {
            progressBar.setVisibility(GONE);
        }
    }

    public void setControlButtonsVisible(boolean isVisible) {
        if (isVisible) {
            previousButton.setVisibility(VISIBLE);
            nextButton.setVisibility(VISIBLE);
        } else {
            previousButton.setVisibility(GONE);
            nextButton.setVisibility(GONE);
        }
    }

    public boolean isReaderSearchViewVisible() {
        return getVisibility() == VISIBLE;
    }

    public void showViewAnimated() {
        setViewVisibility(true);
        // The bar starts shifted up by its full current height and slides down to its resting
        // position.
        setTranslationY(-getHeight());
        animate()
                .setDuration(ANIMATION_DURATION)
                .translationY(0)
                .setInterpolator(new AccelerateDecelerateInterpolator());
    }

    public void dismissView() {
        // The reset inside the end action runs only after the bar has slid up out of view.
        // Clearing the text there also fires onSearchTextCleared.
        setTranslationY(0);
        animate()
                .setDuration(ANIMATION_DURATION)
                .translationY(-getHeight())
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(() -> {
                        searchEditText.getText().clear();
                        setControlButtonsVisible(false);
                        setProgressBarVisible(false);
                        setViewVisibility(false);
                });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childWidthMeasureSpec;
        int childHeightMeasureSpec;

        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Unspecified specs let the back button take its own intrinsic size.
        childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        backButton.measure(childWidthMeasureSpec, childHeightMeasureSpec);

        // The previous and next buttons and the progress bar are each forced to a 30dp square.
        childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY);
        childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY);
        previousButton.measure(childWidthMeasureSpec, childHeightMeasureSpec);

        childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY);
        childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY);
        nextButton.measure(childWidthMeasureSpec, childHeightMeasureSpec);

        childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY);
        childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY);
        progressBar.measure(childWidthMeasureSpec, childHeightMeasureSpec);

        // The 50dp covers the five 10dp gaps placed in onLayout: before back, after back, before
        // previous, between previous and next, and after next. For example, 1080 - (144 + 90 + 90
        // + 150) = 606px at 3x density.
        int searchEditTextWidth = measuredWidth - (backButton.getMeasuredWidth() + previousButton.getMeasuredWidth() + nextButton.getMeasuredWidth() + Utils.convertDpToPx(getContext(), 50));

        childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(searchEditTextWidth, MeasureSpec.EXACTLY);
        childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        searchEditText.measure(childWidthMeasureSpec, childHeightMeasureSpec);

        // The height from the spec is used whatever its mode, and the extra top padding is added
        // on top of it.
        setMeasuredDimension(measuredWidth, measuredHeight + extraTopPadding);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int itemHeight = b - t;

        int backLeft = getPaddingLeft() + Utils.convertDpToPx(getContext(), 10);
        // Centers the child in the area below the extra padding. With a height of 200, padding of
        // 60 and a child of 90: 60 + (200 - 60 - 90) / 2 = 85.
        int backTop = this.extraTopPadding + (itemHeight - this.extraTopPadding - backButton.getMeasuredHeight())/2;
        int backRight = backLeft + backButton.getMeasuredWidth();
        int backBottom = backTop + backButton.getMeasuredHeight();
        backButton.layout(backLeft, backTop, backRight, backBottom);

        // r - l is this view's width, so next sits 10dp in from the right edge after the right
        // padding.
        int nextRight = r - l - Utils.convertDpToPx(getContext(), 10) - getPaddingRight();
        int nextLeft = nextRight - nextButton.getMeasuredWidth();
        int nextTop = this.extraTopPadding + (itemHeight - this.extraTopPadding - nextButton.getMeasuredHeight())/2;
        int nextBottom = nextTop + nextButton.getMeasuredHeight();
        nextButton.layout(nextLeft, nextTop, nextRight, nextBottom);

        int previousRight = nextButton.getLeft() - Utils.convertDpToPx(getContext(), 10);
        int previousLeft = previousRight - previousButton.getMeasuredWidth();
        int previousTop = this.extraTopPadding + (itemHeight - this.extraTopPadding - previousButton.getMeasuredHeight())/2;
        int previousBottom = previousTop + previousButton.getMeasuredHeight();
        previousButton.layout(previousLeft, previousTop, previousRight, previousBottom);

        // This is the 10dp gap between previous and next. The 30dp progress bar is centered on it,
        // so it spans across the edges of both buttons.
        int estimatedWidth = nextButton.getLeft() - previousButton.getRight();

        int progressLeft = previousButton.getRight() + (estimatedWidth - progressBar.getMeasuredWidth())/2;
        int progressTop = this.extraTopPadding + (itemHeight - this.extraTopPadding - progressBar.getMeasuredHeight())/2;
        int progressRight = progressLeft + progressBar.getMeasuredWidth();
        int progressBottom = progressTop + progressBar.getMeasuredHeight();
        progressBar.layout(progressLeft, progressTop, progressRight, progressBottom);

        int fieldLeft = backButton.getRight() + Utils.convertDpToPx(getContext(), 10);
        int fieldTop = this.extraTopPadding + (itemHeight - this.extraTopPadding - searchEditText.getMeasuredHeight())/2;
        // The field's width comes from the neighboring buttons' positions, so it can differ from
        // the width measured in onMeasure when this view has horizontal padding.
        int fieldRight = previousButton.getLeft() - Utils.convertDpToPx(getContext(), 10);
        int fieldBottom = fieldTop + searchEditText.getMeasuredHeight();
        searchEditText.layout(fieldLeft, fieldTop, fieldRight, fieldBottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch that reaches the bar, so taps on its empty areas do not fall
        // through to the views beneath it.
        return true;
    }
}
