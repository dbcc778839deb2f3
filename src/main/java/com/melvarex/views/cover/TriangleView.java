/*
 * Draws a right triangle with corners at the view's top-left, top-right and bottom-right, filled
 * with the color from a TriangleViewAdapter. fillViewWithData stores that color and invalidates
 * the view, and onDraw rebuilds the path from the current size on each pass.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Coloured triangle in the top right corner of a cover, showing its rubric or category color.
 * A color of -1 means no color, and nothing is drawn.
 */
public class TriangleView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Read by onDraw on every pass. It starts at -1, so a view that was never given data draws
     * nothing.
     */
    private int triangleColor = -1;

    public TriangleView(Context context) {
        super(context);
    }

    public TriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TriangleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void fillViewWithData(TriangleViewAdapter triangleViewAdapter) {
        // A null adapter clears the color, so a reused view drops its old triangle.
        triangleColor = triangleViewAdapter == null ? -1 : triangleViewAdapter.triangleColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (triangleColor == -1) {
            return;
        }

        paint.setColor(triangleColor);
        // The same Path object is reused on every draw, so it is reset first; otherwise lines from
        // earlier frames would pile up.
        path.reset();
        path.moveTo(0, 0);
        path.lineTo(getWidth(), 0);
        path.lineTo(getWidth(), getHeight());
        // close adds the long side, from bottom-right back to the origin.
        path.close();
        canvas.drawPath(path, paint);
    }

    public static class TriangleViewAdapter {
        public int triangleColor = -1;
    }
}
