package com.melvarex.views.overview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.melvarex.utils.Utils;
import com.tordarex.grimper.R;

import java.lang.ref.WeakReference;

/**
 * Owner application main fragment
 */
public class CatalogFragmentView extends CoordinatorLayout {
    //UI references
    private View parentContentView;
    private LinearLayoutCompat contentView;

    private ProgressBar progressBar;
    private TextView noIssueDisplayedTextView;

    //Properties
    private WeakReference<CatalogFragmentViewCallback> catalogFragmentViewCallback;

    //Listeners
    private final Toolbar.OnMenuItemClickListener onMenuItemClickListener = item -> {
        catalogFragmentViewCallback.get();
        // Returning false reports the menu item as not handled.
        return false;
    };

    private boolean isContentCentered;

    /**
     * Interface used to give a callback to overview fragment
     */
    public interface CatalogFragmentViewCallback {
    }

    public CatalogFragmentView(@NonNull Context context) {
        super(context);
    }

    public CatalogFragmentView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CatalogFragmentView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        parentContentView = findViewById(R.id.parent_content_view);
        contentView = findViewById(R.id.content_view);

        progressBar = findViewById(R.id.progress_bar);

        noIssueDisplayedTextView = findViewById(R.id.tv_no_issue);
        noIssueDisplayedTextView.setText(R.string.catalog_empty);

        // An empty reference keeps get() safe to call before a callback is set.
        catalogFragmentViewCallback = new WeakReference<>(null);
    }

    /**
     * Method used to set callback with overview fragment
     * @param catalogFragmentViewCallback catalog fragment view callback
     */
    public void setCatalogFragmentViewCallback(CatalogFragmentViewCallback catalogFragmentViewCallback){
        this.catalogFragmentViewCallback = new WeakReference<>(catalogFragmentViewCallback);
    }

    /**
     * Method used to add view to content view
     * @param view view to add to content view
     */
    public void addChildView(View view){
        // Additions are posted, so they run on a later loop pass in the same order as the posted
        // removals in removeChildViewWithTag and clearView.
        post(() -> contentView.addView(view));
    }

    /**
     * Method used to update no text displayed text view from view size
     */
    public void updateNoIssueTextView(){
        int totalViewHeight = 0;
        // Only category and rubric previews count. The heights come from getHeight, so before
        // layout every child gives 0 and the empty text shows.
        for (int index = 0 ; index < contentView.getChildCount() ; index++){
            View view = contentView.getChildAt(index);
            if (view instanceof CategoryPreviewView || view instanceof RubricPreviewView){
                totalViewHeight += view.getHeight();
            }
        }

        if (totalViewHeight == 0){
            noIssueDisplayedTextView.setVisibility(View.VISIBLE);
        }else {
            noIssueDisplayedTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Method used to clear no text displayed text view
     */
    public void clearNoIssueTextView(){
        noIssueDisplayedTextView.setVisibility(View.GONE);
    }

    /**
     * Used to remove child view with given tag
     * @param tag tag where child should be removed
     */
    public void removeChildViewWithTag(String tag){
        post(() -> {
            // The view is searched from this whole layout, but removal is only asked of
            // contentView.
            View view = findViewWithTag(tag);
            contentView.removeView(view);
        });
    }

    /**
     * Method used to add space between two issues categories
     */
    public void addSpaceBetweenViews(){
        Space space = new Space(getContext());
        space.setLayoutParams(new ViewGroup.LayoutParams(Utils.convertDpToPx(getContext(),10),Utils.convertDpToPx(getContext(),10)));
        addChildView(space);
    }

    /**
     * Method used to center view content
     */
    public void centerContent(){
        isContentCentered = true;
    }

    /**
     * Method used to clear view before adding any other children
     */
    public void clearView(){
        // The removal is posted, while the centring flag is reset at once.
        post(() -> contentView.removeAllViews());
        isContentCentered = false;
    }

    //Overridden methods
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Stretches the content to at least the parent's height so a centred child has room for
        // its margin.
        if (contentView.getMeasuredHeight() < parentContentView.getMeasuredHeight()){
            contentView.measure(MeasureSpec.makeMeasureSpec(contentView.getMeasuredWidth(),MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(parentContentView.getMeasuredHeight(),MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        int progressBarLeft = (r - l - progressBar.getMeasuredWidth()) / 2;
        // Centres the progress bar, subtracting the action bar height before halving, e.g. (1800 -
        // 100 - 112) / 2 = 794.
        int progressBarTop = (b - t - progressBar.getMeasuredHeight() - Utils.getActionBarHeight(getContext())) / 2;

        int progressBarRight = progressBarLeft + progressBar.getMeasuredWidth();
        int progressBarBottom = progressBarTop + progressBar.getMeasuredHeight();

        progressBar.layout(progressBarLeft,progressBarTop,progressBarRight,progressBarBottom);

        // Centring waits for contentView to have a child, e.g. between the posted clear and add.
        if (isContentCentered && contentView.getChildCount() > 0){
            View screenView = contentView.getChildAt(contentView.getChildCount() - 1);
            //Top margin places the last child's center at 1 - 1 / golden ratio of the content height
            int margin = (int) (contentView.getMeasuredHeight() * 0.381966011231047) - screenView.getMeasuredHeight() / 2;

            // Example: content 1000 px and child 200 px give a margin of 381 - 100 = 281 px.
            LinearLayoutCompat.LayoutParams layoutParams = (LinearLayoutCompat.LayoutParams) screenView.getLayoutParams();
            layoutParams.setMargins(0,margin,0,0);

            // Setting the layout params during layout requests another layout pass.
            screenView.setLayoutParams(layoutParams);
        }
    }
}
