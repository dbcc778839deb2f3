/*
 * Lays out a search text field with keyword suggestions above a vertical list of search results,
 * and reports the user's actions to a callback that the view holds only weakly. The child widgets
 * are looked up in onFinishInflate, so the view only works when its children come from an inflated
 * XML layout with the expected ids. Until then every widget field is null. Typing, picking a
 * suggestion, tapping the clear icon and tapping a result each reach the callback through their
 * own listener. The results list is owned by this view and shared with the RecyclerView adapter,
 * and it is changed in place.
 */
package com.melvarex.reader;

import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.EqualSpacingItemDecoration;
import com.tordarex.grimper.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ReaderSearchListView extends ViewGroup {

    /**
     * Receives user actions; onKeywordFilterChanged fires on every text edit, including
     * programmatic ones.
     */
    public interface ReaderSearchListViewCallback {
        void onKeywordFilterChanged(String keyword);
        void onKeywordSuggestionSelected(String keyword);
        void onResultClickedAtIndex(int index);
        void onSearchTextCleared();
    }

    private RecyclerView recyclerView;
    private AutoCompleteTextView autoCompleteTextView;

    /**
     * The same list instance is given to ReaderSearchListAdapter in initializeWidgets, so
     * bindSearchResults and clearResults must mutate it in place rather than replace it, or the
     * adapter would keep showing the old list.
     */
    private List<ReaderSearchListItemView.ReaderSearchListItemViewAdapter> readerSearchListItemViewAdaptersList;

    /**
     * The weak reference keeps this view from holding its callback alive. Every listener re-reads
     * get() and skips the call when it returns null, since the referent may have been collected or
     * never set.
     */
    private WeakReference<ReaderSearchListViewCallback> readerSearchListViewCallbackWeakReference;

    private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Utils.hideKeyboardFromView(getContext(), autoCompleteTextView);
            // The cast holds because bindAutoCompleteData installs an ArrayAdapter of Strings.
            String stringAtPosition = (String) parent.getItemAtPosition(position);
            if (readerSearchListViewCallbackWeakReference.get() != null) {
                readerSearchListViewCallbackWeakReference.get().onKeywordSuggestionSelected(stringAtPosition);
            }
        }
    };

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (readerSearchListViewCallbackWeakReference.get() != null) {
                // Also runs for setSearchKeyword and for the clear-icon tap, so the callback sees
                // the new keyword or an empty string there too.
                readerSearchListViewCallbackWeakReference.get().onKeywordFilterChanged(s.toString());
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The clear icon is shown only while there is text; the touch listener below detects
            // taps on it through the right padding that this icon adds.
            if (editable.length() > 0) {
                autoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_clear, 0);
            } else {
                autoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }
    };

    // A tap on the clear icon at the right edge empties the text
    private final View.OnTouchListener onTouchListener = (view, motionEvent) -> {
            // getTotalPaddingRight includes the compound drawable's width, so for a 600px-wide
            // field with 60px total right padding, an up event at x >= 540 counts as a tap on the
            // icon.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP &&
                motionEvent.getX() >= autoCompleteTextView.getWidth() - autoCompleteTextView.getTotalPaddingRight()) {

                // Clearing fires the text watcher first, so onKeywordFilterChanged("") reaches the
                // callback before onSearchTextCleared. Returning true consumes the event.
                autoCompleteTextView.getText().clear();
                if (readerSearchListViewCallbackWeakReference.get() != null) {
                    readerSearchListViewCallbackWeakReference.get().onSearchTextCleared();
                }
                return true;
            }
            return false;
    };

    /**
     * The position reported by RecyclerItemClickListener is passed on unchanged as the result
     * index; long clicks are ignored.
     */
    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if (readerSearchListViewCallbackWeakReference.get() != null) {
                readerSearchListViewCallbackWeakReference.get().onResultClickedAtIndex(position);
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {
        }
    };

    /**
     * The constructors do no setup; all wiring happens in onFinishInflate once the children exist.
     */
    public ReaderSearchListView(Context context) {
        super(context);
    }

    public ReaderSearchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReaderSearchListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initializeWidgets();
    }

    private void initializeWidgets() {
        autoCompleteTextView = findViewById(R.id.auto_complete_text_view);
        // A threshold of 1 shows suggestions as soon as the first character is typed.
        autoCompleteTextView.setThreshold(1);
        autoCompleteTextView.setOnTouchListener(onTouchListener);
        autoCompleteTextView.addTextChangedListener(textWatcher);
        autoCompleteTextView.setOnItemClickListener(onItemClickListener);

        // This replaces the field's default background with a white rounded rectangle; the corner
        // radius of 3 is not converted from dp, unlike the other sizes here.
        PaintDrawable paintDrawable = new PaintDrawable();
        paintDrawable.getPaint().setColor(ContextCompat.getColor(getContext(), android.R.color.white));
        paintDrawable.setCornerRadius(3);
        autoCompleteTextView.setBackground(paintDrawable);

        recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Adds a 10dp gap between result rows.
        recyclerView.addItemDecoration(new EqualSpacingItemDecoration(Utils.convertDpToPx(getContext(), 10), EqualSpacingItemDecoration.VERTICAL));

        RecyclerItemClickListener recyclerItemClickListener = new RecyclerItemClickListener(getContext(), onRecycledItemClickListener);
        recyclerView.addOnItemTouchListener(recyclerItemClickListener);

        readerSearchListItemViewAdaptersList = new ArrayList<>();

        // Starting from a reference to null lets the listeners call get() safely before a callback
        // is registered.
        readerSearchListViewCallbackWeakReference = new WeakReference<>(null);

        ReaderSearchListAdapter readerSearchListAdapter = new ReaderSearchListAdapter(readerSearchListItemViewAdaptersList);
        this.recyclerView.setAdapter(readerSearchListAdapter);
    }

    public boolean isAutoCompleteTextViewEmpty() {
        // Text that is only whitespace counts as empty.
        return autoCompleteTextView.getText().toString().trim().length() == 0;
    }

    public void setSearchKeyword(String keyword) {
        // setText triggers the text watcher, so the callback receives this keyword as a filter
        // change; focus is then dropped from the field.
        autoCompleteTextView.setText(keyword);
        autoCompleteTextView.clearFocus();
    }

    /**
     * Each call installs a new adapter over the given values, replacing the earlier suggestions.
     */
    public void bindAutoCompleteData(List<String> values) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.select_dialog_item,
                values);
        autoCompleteTextView.setAdapter(adapter);
    }

    public void bindSearchResults(List<ReaderSearchListItemView.ReaderSearchListItemViewAdapter> readerSearchListItemViewAdaptersList) {
        // The incoming elements are copied into the shared list; later changes to the caller's
        // list are not seen. The whole list is then redrawn.
        if (!this.readerSearchListItemViewAdaptersList.isEmpty()) {
            this.readerSearchListItemViewAdaptersList.clear();
        }
        this.readerSearchListItemViewAdaptersList.addAll(readerSearchListItemViewAdaptersList);

        recyclerView.getAdapter().notifyDataSetChanged();
    }

    public void setReaderSearchListViewCallback(ReaderSearchListViewCallback readerSearchListViewCallback) {
        this.readerSearchListViewCallbackWeakReference = new WeakReference<>(readerSearchListViewCallback);
    }

    public void clearResults() {
        // The size is read before clearing, because afterwards it is 0 and the removal notice
        // would cover no rows.
        int size = readerSearchListItemViewAdaptersList.size();
        readerSearchListItemViewAdaptersList.clear();
        recyclerView.getAdapter().notifyItemRangeRemoved(0, size);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childWidthMeasureSpec;
        int childHeightMeasureSpec;

        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Children take 95% of the given width, and the text field takes 90% of that. Multiplying
        // before dividing keeps integer precision: 1000px gives 950 and then 855.
        int childWidth = MeasureSpec.getSize(widthMeasureSpec) * 95/100;

        int autocompleteWidth = childWidth * 9/10;
        int autocompleteHeight = 0;

        childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(autocompleteWidth, MeasureSpec.EXACTLY);
        // An unspecified height lets the text field choose its own height.
        childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(autocompleteHeight, MeasureSpec.UNSPECIFIED);
        autoCompleteTextView.measure(childWidthMeasureSpec, childHeightMeasureSpec);

        int recyclerViewWidth = childWidth;
        // The list gets what remains after the field and 30dp, which matches the two 15dp gaps in
        // onLayout. For example, 1600px minus a 120px field minus 90px at 3x density gives 1390.
        int resultsHeight = measuredHeight - (autoCompleteTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 30));

        childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(recyclerViewWidth, MeasureSpec.EXACTLY);
        childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(resultsHeight, MeasureSpec.EXACTLY);
        recyclerView.measure(childWidthMeasureSpec, childHeightMeasureSpec);

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int padding = Utils.convertDpToPx(getContext(), 15);

        // Both children are centered horizontally in this view's measured width.
        int l = (getMeasuredWidth() - autoCompleteTextView.getMeasuredWidth())/2;
        int t = padding;
        int r = l + autoCompleteTextView.getMeasuredWidth();
        int b = t + autoCompleteTextView.getMeasuredHeight();
        autoCompleteTextView.layout(l, t, r, b);

        int ls = (getMeasuredWidth() - recyclerView.getMeasuredWidth())/2;
        // The list starts 15dp below the text field's bottom, and the field sits 15dp from the
        // top.
        int ts = autoCompleteTextView.getBottom() + padding;
        int rs = ls + recyclerView.getMeasuredWidth();
        int bs = ts + recyclerView.getMeasuredHeight();
        recyclerView.layout(ls, ts, rs, bs);
    }
}
