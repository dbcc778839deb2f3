/*
 * A coordinator layout that wires the search toolbar's text field, options icon and navigation
 * button after inflation, and turns their events into calls on a weakly held callback. The search
 * action delivers the trimmed phrase only when it is non-empty, then hides the keyboard. A touch
 * released over the field's right compound drawable counts as a tap on the clear button. Each
 * measure pass also pins the text field's width to the toolbar width minus room for the icons. The
 * callback reference is reset in onFinishInflate, so it must be set afterwards.
 */
package com.melvarex.views.search;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.melvarex.utils.Utils;
import com.tordarex.grimper.R;

import java.lang.ref.WeakReference;

public class SearchParentLayout extends CoordinatorLayout {

    private ContentSearchView contentSearchView;
    private Toolbar toolbar;
    private EditText searchEditText;
    private ImageView optionsImageView;

    /**
     * Weak so this layout does not keep the callback's owner alive. Every listener checks get()
     * before calling it.
     */
    private WeakReference<SearchToolbarCallback> searchToolbarCallbackWeakReference;

    public SearchParentLayout(Context context) {
        super(context);
    }

    public SearchParentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchParentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        toolbar = findViewById(R.id.toolbar);
        searchEditText = toolbar.findViewById(R.id.search_edit_text);
        searchEditText.setOnEditorActionListener(onEditorActionListener);
        searchEditText.setOnTouchListener(onTouchListener);
        optionsImageView = toolbar.findViewById(R.id.search_options);
        optionsImageView.setOnClickListener(optionsClickListener);
        toolbar.setNavigationOnClickListener(onBackButtonClickListener);

        contentSearchView = findViewById(R.id.content_search_view);

        searchToolbarCallbackWeakReference = new WeakReference<>(null);
    }

    public void setSearchToolbarCallback(SearchToolbarCallback searchToolbarCallback) {
        this.searchToolbarCallbackWeakReference = new WeakReference<>(searchToolbarCallback);
    }

    /**
     * Trimmed, so "  cats " returns "cats", and input of only whitespace returns a string of
     * length zero.
     */
    public String getSearchPhrase() {
        return searchEditText.getText().toString().trim();
    }

    public void clearSearchInput() {
        searchEditText.getText().clear();
    }

    public void requestSearchInputFocus() {
        searchEditText.requestFocus();
        Utils.showKeyboard(getContext());
    }

    public ContentSearchView getContentSearchView() {
        return contentSearchView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super runs first so that the toolbar and the options icon have measured widths for this
        // pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // For example, a 1080 px toolbar, a 96 px icon and density 3 (80 dp = 240 px) give 1080 −
        // (192 + 240) = 648 px. On tablets a further 50 dp is subtracted.
        int forceEditTextWidth = toolbar.getMeasuredWidth() -
                (optionsImageView.getMeasuredWidth() * 2 +
                        + Utils.convertDpToPx(getContext(), 80));

        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            forceEditTextWidth -= Utils.convertDpToPx(getContext(), 50);
        }

        // The minimum and maximum differ by only 1 dp, which effectively fixes the field's width.
        searchEditText.setMinimumWidth(forceEditTextWidth);
        searchEditText.setMaxWidth(forceEditTextWidth
                + Utils.convertDpToPx(getContext(), 1));
    }

    private final TextView.OnEditorActionListener onEditorActionListener =
            new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the search action is handled. Returning false leaves other actions, and
                    // an empty phrase, to the editor's default handling, with no callback.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        String typedSearchPhrase = searchEditText.getText().toString().trim();
                        if (Utils.isEmptyString(typedSearchPhrase)) {
                            return false;
                        }

                        if (searchToolbarCallbackWeakReference.get() != null) {
                            searchToolbarCallbackWeakReference.get().onSearchAction(typedSearchPhrase);
                        }
                        // The keyboard is hidden even when no callback is alive.
                        Utils.hideKeyboardFromView(getContext(), searchEditText);

                        return true;
                    }
                    return false;
                }
            };

    /**
     * Only ACTION_UP is examined. Down and move events return false, so the EditText still handles
     * them as usual.
     */
    private final OnTouchListener onTouchListener= new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                Drawable[] compoundDrawables = searchEditText.getCompoundDrawables();
                // getCompoundDrawables orders the drawables left, top, right, bottom, so index 2
                // is the right-hand clear icon. Without it, the touch passes through.
                Drawable clearButtonDrawable = compoundDrawables[2];
                if (clearButtonDrawable == null) {
                    return false;
                }

                // A release counts as a clear tap when its x is within the drawable's width of the
                // field's right edge. With a right edge of 900 and a 60 px drawable, that means
                // rawX ≥ 840. Without a live callback, the touch is not consumed.
                if (event.getRawX() >= searchEditText.getRight() -
                        clearButtonDrawable.getBounds().width()
                        && searchToolbarCallbackWeakReference.get() != null) {

                    searchToolbarCallbackWeakReference.get().onClearButtonClicked();

                    return true;
                }
            }

            return false;
        }
    };

    private final View.OnClickListener optionsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (searchToolbarCallbackWeakReference.get() != null) {
                searchToolbarCallbackWeakReference.get().onOptionsButtonClicked();
            }
        }
    };

    private final OnClickListener onBackButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (searchToolbarCallbackWeakReference.get() != null) {
                searchToolbarCallbackWeakReference.get().onBackButtonClicked();
            }
        }
    };

    /**
     * onSearchAction always receives a trimmed, non-empty phrase. The other three methods mirror
     * the clear icon, the options icon and the toolbar's navigation button.
     */
    public interface SearchToolbarCallback {
        void onSearchAction(String typedSearchPhrase);
        void onClearButtonClicked();
        void onOptionsButtonClicked();
        void onBackButtonClicked();
    }
}
