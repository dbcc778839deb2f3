/*
 * Overlay showing a cover's download state: a bottom bar with a progress bar and a stop or restart
 * button, plus a state label in the top-start corner. Every constructor builds the children once,
 * and refreshViews then maps the current CoverLayerViewAdapter onto them. The adapter is held by
 * reference and updateDownloadState writes into it, so the caller's adapter (for example the one
 * inside an IssueCoverViewAdapter) carries the latest state when it is bound again. Button clicks
 * go to the adapter's callback, and the state decides which callback method runs.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordarex.grimper.R;

/**
 * Layer drawn over a cover: download progress with a stop or restart button, queued state and
 * downloaded badge. Its children are built in code, so it can be declared empty in any layout.
 */
public class CoverLayerView extends FrameLayout {

    /**
     * DOWNLOADING and PAUSED show the bottom bar; PENDING, PAUSED and DOWNLOADED show a label;
     * IDLE shows neither.
     */
    public enum CoverLayerState {
        IDLE, PENDING, DOWNLOADING, PAUSED, DOWNLOADED
    }

    private ProgressBar progressBar;
    private ImageButton actionButton;
    private TextView stateTextView;

    /**
     * Never null after construction: initializeWidgets binds a default adapter, and
     * fillViewWithData replaces a null argument with a fresh one.
     */
    private CoverLayerViewAdapter coverLayerViewAdapter;

    public CoverLayerView(Context context) {
        super(context);
        initializeWidgets();
    }

    public CoverLayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeWidgets();
    }

    public CoverLayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeWidgets();
    }

    private void initializeWidgets() {
        // Four density-independent pixels converted to device pixels, e.g. density 2.625 gives
        // 10.5, which rounds to 11.
        int padding = Math.round(4 * getResources().getDisplayMetrics().density);

        LinearLayout bottomBar = new LinearLayout(getContext());
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setGravity(Gravity.CENTER_VERTICAL);
        bottomBar.setBackgroundColor(0x99000000);
        bottomBar.setPadding(padding, padding, padding, padding);

        // The horizontal style gives a determinate bar, and a max of 100 matches the percentage
        // held in the adapter.
        progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        // Zero width with weight 1 lets the bar take all the width the button leaves free.
        bottomBar.addView(progressBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        actionButton = new ImageButton(getContext());
        actionButton.setBackgroundColor(Color.TRANSPARENT);
        actionButton.setOnClickListener(v -> onActionButtonClicked());
        bottomBar.addView(actionButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        addView(bottomBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        stateTextView = new TextView(getContext());
        stateTextView.setTextColor(Color.WHITE);
        stateTextView.setBackgroundColor(0x99000000);
        stateTextView.setPadding(padding, padding, padding, padding);
        addView(stateTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));

        // A default IDLE adapter with no callback leaves every child hidden until real data
        // arrives, and keeps coverLayerViewAdapter non-null for later calls.
        fillViewWithData(new CoverLayerViewAdapter());
    }

    /**
     * The adapter is kept, so a later state update (see updateDownloadState) still reaches its
     * callback.
     */
    public void fillViewWithData(CoverLayerViewAdapter coverLayerViewAdapter) {
        this.coverLayerViewAdapter = coverLayerViewAdapter == null ? new CoverLayerViewAdapter() : coverLayerViewAdapter;
        refreshViews();
    }

    /**
     * Writes into the current adapter instead of replacing it, so the object shared with the
     * caller changes too; refreshViews then redraws.
     */
    public void updateDownloadState(CoverLayerState state, int progress) {
        coverLayerViewAdapter.state = state;
        coverLayerViewAdapter.progress = progress;
        refreshViews();
    }

    public CoverLayerViewAdapter getCoverLayerViewAdapter() {
        return coverLayerViewAdapter;
    }

    private void refreshViews() {
        CoverLayerState state = coverLayerViewAdapter.state;
        // The progress bar's parent is the whole bottom bar, so hiding it also hides the button,
        // which can therefore appear only in these two states.
        boolean showProgress = state == CoverLayerState.DOWNLOADING || state == CoverLayerState.PAUSED;

        ((View) progressBar.getParent()).setVisibility(showProgress ? VISIBLE : GONE);
        // Clamped to 0..100, so 130 shows as 100 and -5 shows as 0; the adapter keeps the raw
        // value.
        progressBar.setProgress(Math.max(0, Math.min(100, coverLayerViewAdapter.progress)));
        // Without a callback (plain grids) there is nothing to stop or restart
        actionButton.setVisibility(coverLayerViewAdapter.coverLayerViewCallback == null ? GONE : VISIBLE);

        // The pause icon stands for stop while downloading; every other state gets the play icon,
        // though only PAUSED ever shows the button.
        if (state == CoverLayerState.DOWNLOADING) {
            actionButton.setImageResource(android.R.drawable.ic_media_pause);
            actionButton.setContentDescription(getContext().getString(R.string.stop_download));
        } else {
            actionButton.setImageResource(android.R.drawable.ic_media_play);
            actionButton.setContentDescription(getContext().getString(R.string.restart_download));
        }

        // 0 is never a valid resource id, so it marks "no label"; IDLE and DOWNLOADING keep it and
        // the label is hidden.
        int stateTextId = 0;
        if (state == CoverLayerState.PENDING) {
            stateTextId = R.string.download_pending;
        } else if (state == CoverLayerState.PAUSED) {
            stateTextId = R.string.download_paused;
        } else if (state == CoverLayerState.DOWNLOADED) {
            stateTextId = R.string.downloaded;
        }
        if (stateTextId != 0) {
            stateTextView.setText(stateTextId);
            stateTextView.setVisibility(VISIBLE);
        } else {
            stateTextView.setVisibility(GONE);
        }
    }

    /**
     * Mirrors the icon chosen in refreshViews: DOWNLOADING asks to stop, PAUSED asks to restart,
     * and any other state does nothing.
     */
    private void onActionButtonClicked() {
        CoverLayerViewCallback callback = coverLayerViewAdapter.coverLayerViewCallback;
        if (callback == null) {
            return;
        }

        if (coverLayerViewAdapter.state == CoverLayerState.DOWNLOADING) {
            callback.onStopDownloadButtonClicked();
        } else if (coverLayerViewAdapter.state == CoverLayerState.PAUSED) {
            callback.onRestartDownloadButtonClicked();
        }
    }

    public static class CoverLayerViewAdapter {
        /**
         * While null the action button stays hidden and clicks are ignored.
         */
        public CoverLayerViewCallback coverLayerViewCallback;
        public CoverLayerState state = CoverLayerState.IDLE;
        /**
         * Percentage, 0 to 100
         */
        public int progress;
    }

    public interface CoverLayerViewCallback {
        void onStopDownloadButtonClicked();

        void onRestartDownloadButtonClicked();
    }
}
