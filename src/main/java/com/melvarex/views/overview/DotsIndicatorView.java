package com.melvarex.views.overview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.DrawableRes;

import com.melvarex.utils.Utils;

/**
 * Row of dots showing the selected page of a pager
 */
public class DotsIndicatorView extends LinearLayout {
    private int nonSelectedDrawable;
    private int selectedDrawable;
    private int selectedPosition = -1;

    public DotsIndicatorView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public DotsIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public DotsIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
    }

    /**
     * Method used to create the dots, the first one is selected
     * @param dotsCount number of dots
     * @param spacing spacing between dots in dp
     * @param nonSelectedDrawable drawable of a non selected dot
     * @param selectedDrawable drawable of the selected dot
     */
    public void initWithDotParams(int dotsCount, int spacing, @DrawableRes int nonSelectedDrawable, @DrawableRes int selectedDrawable) {
        this.nonSelectedDrawable = nonSelectedDrawable;
        this.selectedDrawable = selectedDrawable;
        removeAllViews();

        int spacingPx = Utils.convertDpToPx(getContext(), spacing);
        for (int index = 0; index < dotsCount; index++) {
            ImageView dotView = new ImageView(getContext());
            dotView.setImageResource(nonSelectedDrawable);
            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(spacingPx, 0, spacingPx, 0);
            addView(dotView, layoutParams);
        }

        selectedPosition = -1;
        selectDotAtPosition(0);
    }

    /**
     * Method used to select dot at given position, does nothing if there is no such dot
     * @param position dot position
     */
    public void selectDotAtPosition(int position) {
        if (position < 0 || position >= getChildCount() || position == selectedPosition) {
            return;
        }

        if (selectedPosition >= 0 && selectedPosition < getChildCount()) {
            ((ImageView) getChildAt(selectedPosition)).setImageResource(nonSelectedDrawable);
        }
        ((ImageView) getChildAt(position)).setImageResource(selectedDrawable);
        selectedPosition = position;
    }
}
