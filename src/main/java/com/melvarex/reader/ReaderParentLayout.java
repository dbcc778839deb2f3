/*
 * Hosts the reader screen: a full-size reader fragment view, a search bar across the top, a
 * thumbnail "twin" view at the bottom left, a reflow button at the bottom right, a menu button
 * centred at the bottom and a previous-page button beside it. Child views are found by id once
 * inflation finishes, and later calls only forward to them. Measuring gives each child a fixed or
 * derived size, and layout places them inside the stored system insets. Clicks on all three
 * buttons go through one shared listener to a callback that is held weakly.
 */
package com.melvarex.reader;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;

import com.melvarex.model.GenericConst;
import com.melvarex.utils.Utils;
import com.tordarex.grimper.R;

import java.lang.ref.WeakReference;

public class ReaderParentLayout extends ViewGroup
{
	/**
	 * Duration in milliseconds of the reflow button's slide-in and slide-out animations.
	 */
	static final int ANIMATION_DURATION = 150;
	private View readerFragmentView;
	private ImageView openReflowImageView;
	private ImageView previousImageView;
	private ImageView openMenuImageView;
	private TwinView twinView;
	private ReaderSearchView readerSearchView;
	/**
	 * Only read back by isTwinViewEnabled: turning it off hides the twin view, but turning it on
	 * does not show it.
	 */
	private boolean isTwinViewEnabled;
	/**
	 * Held weakly so this layout does not keep the callback alive; once the referent is collected,
	 * button clicks do nothing.
	 */
	private WeakReference<ReaderParentLayoutCallback> readerParentLayoutCallbackWeakReference;
	/**
	 * Starts as Insets.NONE so onLayout has zero offsets to use before setSystemInsets is first
	 * called.
	 */
	private Insets systemInsets = Insets.NONE;

	public ReaderParentLayout(Context context)
	{
		super(context);
	}

	public ReaderParentLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ReaderParentLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		// Every id looked up here must exist among the inflated children, or findViewById returns
		// null and the following setOnClickListener or setVisibility call throws a
		// NullPointerException.
		readerFragmentView = findViewById(R.id.reader_fragment_layout);
		openReflowImageView = findViewById(R.id.open_reflow_image_view);
		openReflowImageView.setOnClickListener(onButtonClickListener);
		previousImageView = findViewById(R.id.previous_image_view);
		previousImageView.setOnClickListener(onButtonClickListener);
		openMenuImageView = findViewById(R.id.open_menu_image_view);
		openMenuImageView.setOnClickListener(onButtonClickListener);
		twinView = findViewById(R.id.page_twin_view);
		twinView.setVisibility(GONE);
		readerSearchView = findViewById(R.id.reader_search_view);
		// An empty reference, rather than a null field, lets the click listener call get() without
		// checking the reference itself.
		readerParentLayoutCallbackWeakReference = new WeakReference<>(null);
	}

	public void setSystemInsets(Insets systemInsets)
	{
		this.systemInsets = systemInsets;
		// From API 35 on, the search bar gets extra top padding equal to the top inset; on earlier
		// versions that padding is reset to zero.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
		{
			readerSearchView.setExtraTopPadding(this.systemInsets.top);
		}
		else
		{
			readerSearchView.setExtraTopPadding(0);
		}
		// Needed so onLayout runs again with the new inset offsets.
		requestLayout();
	}

	public void setPreviousPageImageViewShown(boolean isShown)
	{
		previousImageView.setVisibility(isShown ? VISIBLE : GONE);
	}

	public void setReaderParentLayoutCallback(ReaderParentLayoutCallback readerParentLayoutCallback)
	{
		this.readerParentLayoutCallbackWeakReference = new WeakReference<>(readerParentLayoutCallback);
	}

	public ReaderSearchView getReaderSearchView()
	{
		return readerSearchView;
	}

	public void openReaderSearchViewAnimated(boolean setFocusOnSearchText)
	{
		readerSearchView.showViewAnimated();
		if (setFocusOnSearchText)
		{
			readerSearchView.requestFocusForSearchText();
		}
	}

	public boolean isTwinViewEnabled()
	{
		return isTwinViewEnabled;
	}

	public void setTwinViewEnabled(boolean twinViewEnabled)
	{
		isTwinViewEnabled = twinViewEnabled;
		if (!isTwinViewEnabled)
		{
			twinView.setVisibility(GONE);
		}
	}

	public void setTwinViewShown(boolean shown)
	{
		// Forwards straight to the twin view without checking isTwinViewEnabled.
		twinView.setTwinIsShown(shown);
	}

	public void setTwinViewBitmap(Bitmap bitmap)
	{
		twinView.setThumbBitmap(bitmap);
	}

	public void drawVisibleRectangleOnJoystickView(RectF rectF)
	{
		twinView.drawVisibleRectangleOnJoystick(rectF);
	}

	public void setReflowButtonShownAnimated(boolean shown)
	{
		if (shown)
		{
			showReflowButton();
		}
		else
		{
			hideReflowButton();
		}
	}

	public void showReflowButton()
	{
		// Cancelling drops the end action of a hide still running, which would set the button GONE.
		openReflowImageView.animate().cancel();
		// The guard stops repeated calls from restarting the slide-in. The button starts 200 px to
		// the right and fully transparent, then moves back to 0; a button caught while hiding
		// moves back from where it is.
		if (openReflowImageView.getVisibility() != VISIBLE)
		{
			openReflowImageView.setVisibility(VISIBLE);
			openReflowImageView.setTranslationX(200);
			openReflowImageView.setAlpha(0);
		}
		openReflowImageView.animate()
						   .setDuration(ANIMATION_DURATION)
						   .translationX(0)
						   .alpha(1)
						   .setInterpolator(new AccelerateDecelerateInterpolator());
	}

	public void hideReflowButton()
	{
		// The button stays VISIBLE while it slides out and becomes GONE only in the end action; a
		// showReflowButton call during the slide cancels the animation, so that action never runs.
		if (openReflowImageView.getVisibility() == VISIBLE)
		{
			openReflowImageView.animate()
							   .setDuration(ANIMATION_DURATION)
							   .translationX(200)
							   .alpha(0)
							   .setInterpolator(new AccelerateDecelerateInterpolator())
							   .withEndAction(() -> openReflowImageView.setVisibility(GONE));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Example: in portrait with a width of 1080 and a twin_view_factor of 4, the base size is
		// 270. The twin view is then 337 wide on a phone (270 × 1.25 = 337.5, truncated) or 405 on
		// a tablet (270 × 1.5), and ISO_A4_RATIO × 270 tall.
		final int availableWidth  = MeasureSpec.getSize(widthMeasureSpec);
		final int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
		// récupère la taille de la vignette (ajustable en xml)
		final float twinViewFactor = ResourcesCompat.getFloat(getResources(), R.dimen.twin_view_factor);
		// taille de base : liée à la hauteur en paysage, à la largeur en portrait
		final double sizeWithoutRatio = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				? (int) (availableHeight / twinViewFactor)
				: (int) (availableWidth / twinViewFactor);
		final int twinViewBitmapHeight = (int) (GenericConst.ISO_A4_RATIO * sizeWithoutRatio);
		// la largeur dépend du type d'appareil (tablette ou non)
		final int twinViewBitmapWidth = (int) (sizeWithoutRatio * (getResources().getBoolean(R.bool.deviceIsATablet) ? 1.5 : 1.25));

		// change la taille de la view
		twinView.measure(MeasureSpec.makeMeasureSpec(twinViewBitmapWidth, MeasureSpec.EXACTLY),
						 MeasureSpec.makeMeasureSpec(twinViewBitmapHeight, MeasureSpec.EXACTLY));
		// The reader fragment gets the whole available size, while the three buttons get fixed
		// square sizes of 56, 35 and 45 dp. The search bar spans the full width at toolbar height.
		readerFragmentView.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
								   MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY));
		openReflowImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 56), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 56), MeasureSpec.EXACTLY));
		previousImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 35), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 35), MeasureSpec.EXACTLY));
		openMenuImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 45), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 45), MeasureSpec.EXACTLY));
		readerSearchView.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
								 MeasureSpec.makeMeasureSpec((int) getResources().getDimension(R.dimen.toolbar_height), MeasureSpec.EXACTLY));
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Only the left, right and bottom insets move children here. The fragment and the search
		// bar start at the top edge, and the search bar handles the top inset through its own
		// padding.
		final int availableWidth = r - l;
		final int availableHeight = b - t;
		readerFragmentView.layout(systemInsets.left, 0, availableWidth - systemInsets.right, readerFragmentView.getMeasuredHeight());
		readerSearchView.layout(systemInsets.left, 0, availableWidth - systemInsets.right, readerSearchView.getMeasuredHeight());
		// Anchors the twin view to the bottom-left corner, 20 dp in from the left and bottom
		// insets.
		int left = systemInsets.left + Utils.convertDpToPx(getContext(), 20);
		int right = left + twinView.getMeasuredWidth();
		int bottom = availableHeight - systemInsets.bottom - Utils.convertDpToPx(getContext(), 20);
		int top = bottom - twinView.getMeasuredHeight();
		twinView.layout(left, top, right, bottom);
		// Anchors the reflow button to the bottom-right corner, 15 dp in from the right and bottom
		// insets.
		right = availableWidth - systemInsets.right - Utils.convertDpToPx(getContext(), 15);
		left = right - openReflowImageView.getMeasuredWidth();
		bottom = availableHeight - systemInsets.bottom - Utils.convertDpToPx(getContext(), 15);
		top = bottom - openReflowImageView.getMeasuredHeight();
		openReflowImageView.layout(left, top, right, bottom);
		// Centres the menu button on the full width, not on the space between the insets.
		left = (availableWidth - openMenuImageView.getMeasuredWidth()) / 2;
		right = left + openMenuImageView.getMeasuredWidth();
		bottom = availableHeight - systemInsets.bottom - Utils.convertDpToPx(getContext(), 15);
		top = bottom - openMenuImageView.getMeasuredHeight();
		openMenuImageView.layout(left, top, right, bottom);
		// The menu button must be laid out first, because this reads its right edge. Example: at
		// 90 px for the menu button and 70 px for the previous button, top moves down by (90 − 70)
		// / 2 = 10, which centres the smaller button on the menu button's row.
		left = openMenuImageView.getRight() + Utils.convertDpToPx(getContext(), 20);
		top = top + (openMenuImageView.getMeasuredHeight() - previousImageView.getMeasuredHeight()) / 2;
		right = left + previousImageView.getMeasuredWidth();
		bottom = top + previousImageView.getMeasuredHeight();
		previousImageView.layout(left, top, right, bottom);
	}

	private final OnClickListener onButtonClickListener = (View v) ->
	{
		// The button is told apart by view id; a view with any other id is ignored.
		if (readerParentLayoutCallbackWeakReference.get() != null)
		{
			if (v.getId() == R.id.open_reflow_image_view)
			{
				readerParentLayoutCallbackWeakReference.get().onOpenReflowButtonClicked();
			}
			else if (v.getId() == R.id.previous_image_view)
			{
				readerParentLayoutCallbackWeakReference.get().onPreviousPageButtonClicked();
			}
			else if (v.getId() == R.id.open_menu_image_view)
			{
				readerParentLayoutCallbackWeakReference.get().onOpenMenuButtonClicked();
			}
		}
	};

	/**
	 * Receives the clicks of the three bottom buttons. Register it with
	 * setReaderParentLayoutCallback; only a weak reference to it is kept.
	 */
	public interface ReaderParentLayoutCallback
	{
		void onOpenReflowButtonClicked();
		void onPreviousPageButtonClicked();
		void onOpenMenuButtonClicked();
	}
}
