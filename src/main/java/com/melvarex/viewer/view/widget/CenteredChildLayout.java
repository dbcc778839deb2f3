/*
 * Measures each child that is not gone at exactly the layout's size, then centres it. Every such
 * child therefore fills the layout, and the children stack in the order they were added.
 */
package com.melvarex.viewer.view.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Gives every child the whole size of the layout and centres it.
 */
public class CenteredChildLayout extends ViewGroup {

    public CenteredChildLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // A gone child is neither measured nor laid out, so it keeps its previous size and
            // bounds.
            if (child.getVisibility() != GONE) {
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Because children are measured at the layout's exact size, this offset is normally 0.
            // It moves only a child that reports a different measured size. Example: a 600px child
            // in an 800px layout starts at 100.
            int left = (width - child.getMeasuredWidth()) / 2;
            int top = (height - child.getMeasuredHeight()) / 2;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }
}
