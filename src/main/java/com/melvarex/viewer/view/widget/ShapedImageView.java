/*
 * Draws the image either as it is or clipped to an oval that fills the view, depending on the zone
 * shape. A colour set through drawShapeWithBackgroundColor is painted under the image in the same
 * shape. Both setters invalidate, so the next draw uses the new state.
 */
package com.melvarex.viewer.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import androidx.appcompat.widget.AppCompatImageView;

import com.melvarex.viewer.model.PlacementZone;

/**
 * Image clipped to the zone shape, with an optional colour filling the shape behind it.
 */
public class ShapedImageView extends AppCompatImageView {

    private PlacementZone.ZoneShape zoneShape = PlacementZone.ZoneShape.RECTANGLE;
    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();
    private boolean drawShapeBackground;

    public ShapedImageView(Context context) {
        super(context);
        // FIT_XY stretches the image over the whole view, so the oval clip follows the image
        // bounds.
        setScaleType(ScaleType.FIT_XY);
    }

    public void setZoneShape(PlacementZone.ZoneShape zoneShape) {
        this.zoneShape = zoneShape;
        invalidate();
    }

    public void drawShapeWithBackgroundColor(int color) {
        shapePaint.setColor(color);
        drawShapeBackground = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (zoneShape == PlacementZone.ZoneShape.RECTANGLE) {
            if (drawShapeBackground) {
                // For a rectangle, the colour fills the whole canvas before the image is drawn.
                canvas.drawColor(shapePaint.getColor());
            }
            super.onDraw(canvas);
            return;
        }
        // The oval is rebuilt on every draw from the current size, so a size change needs no extra
        // handling.
        bounds.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addOval(bounds, Path.Direction.CW);
        // save and restore keep the oval clip from affecting anything drawn on the canvas after
        // this view.
        canvas.save();
        canvas.clipPath(clipPath);
        if (drawShapeBackground) {
            canvas.drawOval(bounds, shapePaint);
        }
        super.onDraw(canvas);
        canvas.restore();
    }
}
