/*
 * Measures itself from the height/width ratio of its drawable: the side the parent bounds takes
 * the offered size, and the other side is scaled from it. Otherwise it falls back to the default
 * measure.
 */
package com.melvarex.views.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view keeping the aspect ratio of its drawable when one side is free
 */
public class AspectRatioImageView extends AppCompatImageView {

    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Exact sizes on both sides, or no drawable to read a ratio from: keep the default measure
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Height over width; for example, a 200x100 drawable gives 0.5. The guard above ensures
        // the width is positive, so the division is defined.
        float ratio = (float) drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
        // Width wins whenever it is EXACTLY or AT_MOST, even if the height is also bounded. With
        // width 600 and ratio 0.5 the view measures 600x300, and the offered height is not
        // consulted.
        if (widthMode != MeasureSpec.UNSPECIFIED) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(width, (int) (width * ratio));
        } else if (heightMode != MeasureSpec.UNSPECIFIED) {
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension((int) (height / ratio), height);
        } else {
            // Both sides are unspecified, so there is no size to scale from.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
