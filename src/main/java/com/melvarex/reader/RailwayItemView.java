/*
 * Draws one cell of the page strip: a thin selection bar, the page image with a spinner over it
 * while loading, and the page number below. fillViewWithData binds one RailwayItemViewAdapter and
 * stores its alignment. onLayout then uses that alignment to push the image to the cell's left or
 * right edge, or to centre it. onMeasure sizes everything from the minimum height alone and
 * ignores the incoming specs. RailwayItemViewHolder lets a RecyclerView reuse these cells, and its
 * item view must be a RailwayItemView.
 */
package com.melvarex.reader;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;
import com.tordarex.grimper.R;

import java.io.File;

public class RailwayItemView extends ViewGroup {
    /**
     * The minimum height divided by this gives the base height that sizes the image and the side
     * margin.
     */
    private static final float VIEW_RATIO = 1.75f;

    private ImageView imageView;
    private TextView pageNumber;
    private ProgressBar thumbLoader;

    private View selectionIndicatorView;
    /**
     * CENTER from onFinishInflate until the first bind.
     */
    private ThumbnailAlignment thumbnailAlignment;

    public enum ThumbnailAlignment {
        TO_LEFT,
        TO_RIGHT,
        CENTER
    }

    /**
     * Data for one page, filled by RailwayFragment.
     */
    public static class RailwayItemViewAdapter {
        public boolean isSelected;
        public String thumbFilePath;
        public int pageNumber;
        public ThumbnailAlignment thumbnailAlignment;
    }

    public static class RailwayItemViewHolder extends RecyclerView.ViewHolder {
        public RailwayItemViewHolder(View itemView) {
            super(itemView);
        }

        public RailwayItemView getRailwayItemView() {
            return ((RailwayItemView) itemView);
        }
    }

    public RailwayItemView(Context context) {
        super(context);
    }

    public RailwayItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RailwayItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children are found by id, so the inflated layout must contain all four.
        selectionIndicatorView = findViewById(R.id.selection_indicator_view);
        imageView = findViewById(R.id.page_image_view);
        pageNumber = findViewById(R.id.page_number_text_view);
        thumbLoader = findViewById(R.id.thumbLoader);
        thumbnailAlignment = ThumbnailAlignment.CENTER;
    }

    public void fillViewWithData(RailwayItemViewAdapter railwayItemViewAdapter) {
        selectionIndicatorView.setVisibility(railwayItemViewAdapter.isSelected ? VISIBLE : GONE);

        // Shown on every bind; only the success action of the request below hides it again.
        thumbLoader.setVisibility(VISIBLE);
        // Posted so the image view has been measured and its size can go to override. The bytes
        // from readEncryptedBytesFromFile are loaded rather than the path. Memory and disk caching
        // are both off, so every bind decodes the thumbnail again.
        post(() -> Glide.with(getContext().getApplicationContext())
                .load(GenericFileUtils.readEncryptedBytesFromFile(new File(railwayItemViewAdapter.thumbFilePath)))
                .listener(new ImageRequestListener(getContext())
                        .withOnSuccessAction(() -> {
                            if (thumbLoader.getVisibility() == View.VISIBLE) {
                                thumbLoader.setVisibility(View.GONE);
                            }
                        })
                )
                .transition(GenericTransitionOptions.with(R.anim.fade_in))
                .apply(RequestOptions.skipMemoryCacheOf(true))
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .apply(new RequestOptions()
                        .placeholder(R.drawable.cover_placeholder)
                        .override(imageView.getMeasuredWidth(), imageView.getMeasuredHeight()))
                .into(imageView)
        );

        pageNumber.setText(getContext().getString(R.string.page_number, railwayItemViewAdapter.pageNumber));

        // Read by onLayout when it places the image.
        thumbnailAlignment = railwayItemViewAdapter.thumbnailAlignment;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: a minimum height of 700 px gives height 400, width 380, and an image height of
        // 380 times GenericConst.ISO_A4_RATIO.
        int height = (int) (getMinimumHeight() / VIEW_RATIO);
        int selectedIndicatorHeight = Utils.convertDpToPx(getContext(),3);
        int width = (int) (height * 0.95);
        double imageHeight = width * GenericConst.ISO_A4_RATIO;

        selectionIndicatorView.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(selectedIndicatorHeight, MeasureSpec.EXACTLY));

        imageView.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) imageHeight, MeasureSpec.EXACTLY));

        // The page number and the spinner take their natural size.
        pageNumber.measure(
                MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));

        thumbLoader.measure(
                MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));

        // Page shadow margin decoration
        int sideMarginDecoration = height / 15;

        // Landscape
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            sideMarginDecoration = height / 8;

        // With height 400 the side margin is 26 px in portrait or 50 in landscape, so the cell is
        // 406 or 430 px wide. Its height is always the minimum height.
        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(imageView.getMeasuredWidth() + sideMarginDecoration, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMinimumHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;
        int width = r - l;

        // Used twice: as the gap above the selection bar and again as the gap between the bar and
        // the image.
        int selectedIndicatorTop = height / 20;

        int imageViewLeft = (width - imageView.getMeasuredWidth()) / 2;

        // With a cell 406 px wide and an image 380 px wide, CENTER leaves 13 px on each side,
        // TO_LEFT puts the image at 0 and TO_RIGHT puts it at 26. Neighbouring cells aligned
        // toward each other thus close the gap between them.
        switch(thumbnailAlignment) {
            case TO_LEFT:
                imageViewLeft = 0;
                break;
            case TO_RIGHT:
                imageViewLeft = width - imageView.getMeasuredWidth();
                break;
            case CENTER:
            default:
        }

        int imageViewRight = imageViewLeft + imageView.getMeasuredWidth();
        int selectedIndicatorBottom = selectedIndicatorTop + selectionIndicatorView.getMeasuredHeight();

        // The bar spans exactly the image's width.
        selectionIndicatorView.layout(imageViewLeft, selectedIndicatorTop, imageViewRight, selectedIndicatorBottom);

        int imageViewTop = selectionIndicatorView.getBottom() + selectedIndicatorTop;
        int imageViewBottom = imageViewTop + imageView.getMeasuredHeight();

        imageView.layout(imageViewLeft, imageViewTop, imageViewRight, imageViewBottom);

        // Centres the spinner over the image.
        int thumbLoaderLeft = imageViewLeft + (imageView.getMeasuredWidth() / 2) - (thumbLoader.getMeasuredWidth() / 2);
        int thumbLoaderTop = imageViewTop + (imageView.getMeasuredHeight() / 2) - (thumbLoader.getMeasuredHeight() / 2);
        int thumbLoaderRight = thumbLoaderLeft + thumbLoader.getMeasuredWidth();
        int thumbLoaderBottom = thumbLoaderTop +thumbLoader.getMeasuredHeight();

        thumbLoader.layout(thumbLoaderLeft,thumbLoaderTop,thumbLoaderRight,thumbLoaderBottom);

        // The page number sits 10 dp below the image, centred under it.
        int pageNumberTop = imageView.getBottom() + Utils.convertDpToPx(getContext(), 10);
        int pageNumberLeft = imageView.getLeft() + (imageView.getMeasuredWidth() - pageNumber.getMeasuredWidth()) / 2;
        int pageNumberBottom = pageNumberTop + pageNumber.getMeasuredHeight();
        int pageNumberRight = pageNumberLeft + pageNumber.getMeasuredWidth();

        pageNumber.layout(pageNumberLeft,pageNumberTop,pageNumberRight,pageNumberBottom);
    }
}
