package com.melvarex.views.overview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Overview row of a rubric, shown like a category row
 */
public class RubricPreviewView extends CategoryPreviewView {

    public RubricPreviewView(Context context) {
        super(context);
    }

    public RubricPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RubricPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
