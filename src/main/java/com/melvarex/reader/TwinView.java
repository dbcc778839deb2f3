/*
 * Shows a page thumbnail and dims everything outside the currently visible region, outlining that
 * region with a border. drawVisibleRectangleOnJoystick stores the region as fractions of the image
 * size and triggers a redraw, and onDraw turns those fractions into pixels. setTwinIsShown fades
 * the view in or out, and a flag skips new fades while one is running. In landscape the view is
 * tilted 30 degrees around its Y axis.
 */
package com.melvarex.reader;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.core.content.ContextCompat;

import com.melvarex.utils.Utils;
import com.melvarex.views.widget.AspectRatioImageView;
import com.tordarex.grimper.R;

public class TwinView extends AspectRatioImageView {

	private final Paint bordersPaint;

	private static final int ANIMATION_DURATION = 300;
	private static final double TRANSPARENCY = 0.6;

	/**
	 * The four rectangles are reused on every draw to cover the left, top, right and bottom areas
	 * around the visible region.
	 */
	private final RectF[] darkRectangles;

	private boolean isViewAnimating;

	private final Paint semitransparentPaint = new Paint();

	private RectF visibleRectangle;
	private final AccelerateDecelerateInterpolator accelerateDecelerateInterpolator;

	private static final float VIEW_ALPHA = 0.9f;

	public TwinView(Context context, AttributeSet attrs) {
		super(context, attrs);

		semitransparentPaint.setColor(ContextCompat.getColor(context, R.color.panel_back_color));
		// An alpha of 102 out of 255 makes the dimming overlay about 40% opaque.
		semitransparentPaint.setAlpha(102);

		darkRectangles = new RectF[4];
		darkRectangles[0] = new RectF();
		darkRectangles[1] = new RectF();
		darkRectangles[2] = new RectF();
		darkRectangles[3] = new RectF();

		bordersPaint = new Paint();
		bordersPaint.setColor(ContextCompat.getColor(context, R.color.panel_back_color));
		bordersPaint.setStrokeWidth(Utils.convertDpToPx(getContext(), 2));
		bordersPaint.setStyle(Paint.Style.STROKE);

		accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			setRotationY(30);

		setVisibility(VISIBLE);
		setAlpha(VIEW_ALPHA);
	}

	void setThumbBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled())
			setImageBitmap(bitmap);
	}

	/**
	 * The rectangle is expected in fractions of the view size, from 0 to 1. onDraw scales it by
	 * the measured width and height.
	 */
	void drawVisibleRectangleOnJoystick(RectF rectangle) {

		visibleRectangle = rectangle;
		invalidate();
	}

	/**
	 * Nothing at all is drawn without a drawable. The cast needs a BitmapDrawable, as set by
	 * setThumbBitmap.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (getDrawable() == null)
			return;

		Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
		// A recycled bitmap cannot be drawn, so the image is skipped, though the overlay is still
		// drawn.
		if (bitmap != null && !bitmap.isRecycled())
			super.onDraw(canvas);

		if (visibleRectangle == null)
			return;

		// Example: a left of 0.25 on a 400px-wide view gives 100px.
		float leftPx = visibleRectangle.left * getMeasuredWidth();
		float topPx = visibleRectangle.top * getMeasuredHeight();
		float rightPx = visibleRectangle.right * getMeasuredWidth();
		float bottomPx = visibleRectangle.bottom * getMeasuredHeight();

		// The left and right strips take the full height, and the top and bottom strips fill only
		// the space between them, so no area is dimmed twice.
		darkRectangles[0].set(0, 0, leftPx, getMeasuredHeight());
		darkRectangles[1].set(leftPx, 0, rightPx, topPx);
		darkRectangles[2].set(rightPx, 0, getMeasuredWidth(), getMeasuredHeight());
		darkRectangles[3].set(leftPx, bottomPx, rightPx, getMeasuredHeight());

		for (RectF rectF : darkRectangles)
			canvas.drawRect(rectF, semitransparentPaint);

		canvas.drawRect(leftPx, topPx, rightPx, bottomPx, bordersPaint);
	}

	void setTwinIsShown(boolean isShow) {

		// The view only fades in from GONE and only fades out from VISIBLE. The constructor leaves
		// it VISIBLE, so the first call that has any effect is a hide.
		if (isShow && getVisibility() == GONE) {
			showViewAnimated();
		} else if (!isShow && getVisibility() == VISIBLE)
			hideViewAnimated();
	}

	private void showViewAnimated() {
		if (isViewAnimating)
			return;

		// The start action resets alpha to 0 and makes the view visible before it animates up to
		// VIEW_ALPHA.
		animate().setDuration(ANIMATION_DURATION).alpha(VIEW_ALPHA)
				.setInterpolator(accelerateDecelerateInterpolator)
				.withStartAction(() -> {
					isViewAnimating = true;

					setAlpha(0);
					setVisibility(VISIBLE);
				})
				.withEndAction(() -> isViewAnimating = false);
	}

	private void hideViewAnimated() {
		if (getVisibility() == GONE || isViewAnimating)
			return;

		animate().setDuration(ANIMATION_DURATION).alpha(0)
				.setInterpolator(accelerateDecelerateInterpolator)
				.withStartAction(() -> isViewAnimating = true)
				.withEndAction(() -> {
					setVisibility(GONE);
					isViewAnimating = false;
				});
	}
}
