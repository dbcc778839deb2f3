/*
 * Full-screen overlay that draws one interstitial's picture, a countdown that turns into a close
 * button, and an optional progress bar that closes the view when full. Children are created in
 * code and placed by onLayout rather than measured. Timers run on the main looper and end in
 * closeInterstitial, which only notifies the dismiss listener; the hosting fragment decides what
 * dismissing means. saveState and restoreState carry the countdown, progress and close button
 * visibility through the manager, so a recreated view can pick up where the old one stopped.
 */
package com.melvarex.reader.ad;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.tordarex.grimper.R;

public class InterstitialView extends ViewGroup {
    private InterstitialData data;
    private ImageView imageView;
    private Button closeButton;
    private TextView countdownLabel;
    private DismissListener dismissListener;
    private Handler handler;
    /**
     * Seconds left before the close button appears.
     */
    private long countdown;
    private ProgressBar progressBar;
    /**
     * Progress bar value, advanced one step per tick.
     */
    private int progress;
    private InterstitialClickListener clickListener;

    public interface InterstitialClickListener {
        void onInterstitialClicked(String name, String url);
    }

    public interface DismissListener {
        void onDismiss();
    }

    public void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    public void setInterstitialClickListener(InterstitialClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Data must not be null, since init reads it right away.
     */
    public InterstitialView(Context context, InterstitialData data) {
        super(context);
        this.data = data;
        init();
    }

    public InterstitialView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    /**
     * Adds every child in a fixed order; the countdown label and close button, added after the
     * image, draw above it wherever they overlap.
     */
    private void init() {
        setBackgroundColor(Color.argb(230, 0, 0, 0)); // Semi-opaque Black

        imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Taps pass the name and URL to the listener; the fragment ignores an empty URL.
        imageView.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onInterstitialClicked(data.getName(), data.getUrl());
            }
        });
        addView(imageView);

        closeButton = new Button(getContext());
        closeButton.setVisibility(View.GONE);
        Drawable closeIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_close);
        closeButton.setBackground(closeIcon);
        closeButton.setOnClickListener(v -> closeInterstitial());
        addView(closeButton);

        countdownLabel = new TextView(getContext());
        countdownLabel.setTextColor(Color.WHITE);
        countdownLabel.setTextSize(16);
        countdownLabel.setGravity(Gravity.CENTER);
        countdownLabel.setPadding(20, 20, 20, 20);
        addView(countdownLabel);

        progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setProgressTintMode(PorterDuff.Mode.OVERLAY);
        progressBar.setBackgroundColor(Color.argb(100, 100, 100, 100));
        progressBar.setVisibility(View.GONE);

        addView(progressBar);

        setupImageView();
        setupCountdown();
        // A duration of 0 or -1 leaves the progress bar hidden, so the view stays until the close
        // button is used.
        if(data.getInterstitialDuration() > 0){
            progress = 0;
            startProgressBar();
        }

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;

        // Insets système
        WindowInsetsCompat windowInsets = ViewCompat.getRootWindowInsets(this);
        // Each system bar inset is taken as 0 when no window insets are available yet.
        int left = (windowInsets != null ? windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).left : 0);
        int top = (windowInsets != null ? windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).top : 0);
        int right = (windowInsets != null ? windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).right : 0);
        int bottom = (windowInsets != null ? windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom : 0);

        // Décompte de marges
        int marginX = 40;
        int marginTotal = marginX * 2;

        // Worked example: a 1080 x 2000 view with top inset 60 and bottom inset 120 gives an image
        // 1000 wide and 1092 high (60 percent of 1820), whose top is 60 + (1820 - 1092) / 2 = 424.
        int availableWidth = width - left - right - marginTotal;
        int availableHeight = height - top - bottom;

        int imageHeight = (int) (availableHeight * 0.6);

        int imageLeft = left + marginX;
        int imageTop = top + (availableHeight - imageHeight) / 2;

        // Image
        imageView.layout(imageLeft, imageTop, imageLeft + availableWidth, imageTop + imageHeight);

        // Countdown + closeButton en haut à droite
        int closeRight = width - right - 50;
        // The countdown label and close button share one 100 x 100 box, 50 px in from the top
        // right corner inside the insets; visibility decides which one shows.
        int closeLeft = closeRight - 100;
        int closeTop = top + 50;
        int closeBottom = closeTop + 100;

        countdownLabel.layout(closeLeft, closeTop, closeRight, closeBottom);
        closeButton.layout(closeLeft, closeTop, closeRight, closeBottom);

        // ProgressBar en bas de l’écran
        int progressTop = height - bottom - 60;
        int progressBottom = progressTop + 20;
        progressBar.layout(imageLeft, progressTop, imageLeft + availableWidth, progressBottom);
    }

    private void setupImageView() {
        // Uses the preloaded bitmap first; a recycled bitmap can no longer be drawn, so that case
        // falls back to the other sources.
        if (data.getCachedImage() != null && !data.getCachedImage().isRecycled()) {
            imageView.setImageBitmap(data.getCachedImage());
        } else if (data.isValidImageURL()) {
            Glide.with(getContext())
                    .load(data.getImageURL())
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(false)
                    .into(imageView);

        }else  if (data.getTargetPage() != 0) {
            ReaderDataHolder readerDataHolder = ReaderDataHolder.getReaderDataHolder();
            int totalPages = readerDataHolder.getDocumentPagesCount();
            // Same page rule as InterstitialData.preloadImage: 1 based from the start when
            // positive, counting back from the end when negative.
            int pageIndex = data.getTargetPage() > 0
                    ? data.getTargetPage() - 1
                    : totalPages + data.getTargetPage();

            if (pageIndex < 0 || pageIndex >= totalPages){
                return;
            }

            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();

            readerDataHolder.extractThumbnailForPage(pageIndex, metrics.widthPixels, thumbnail -> {
                imageView.setImageBitmap(thumbnail);
            });
        }
    }

    private void setupCountdown() {
        // Skip is in seconds: skip 3 shows 3, then 2 and 1 a second apart, and the close button
        // replaces the label on the third tick.
        if (data.getSkip() > 0) {
            countdown = data.getSkip();
            countdownLabel.setText(String.valueOf(countdown));
            countdownLabel.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.GONE);
            startCountdown();
        } else {
            showCloseButton();
        }
    }

    private void showCloseButton() {
        countdownLabel.setVisibility(View.GONE);
        closeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Each tick reposts itself until countdown reaches 0.
     */
    private void startCountdown() {
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                countdown--;
                if (countdown <= 0) {
                    showCloseButton();
                } else {
                    countdownLabel.setText(String.valueOf(countdown));
                    handler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    private void startProgressBar() {
        handler = new Handler(Looper.getMainLooper());
        progressBar.setVisibility(VISIBLE);
        // The duration in seconds is split into 100 steps: duration 5 gives 50 ms per step.
        long stagesMilli = (data.getInterstitialDuration() * 1000) / 100;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Post increment sets the old value, so ticks show 0 up to 100; the tick that sets
                // 100 leaves progress at 101 and closes the view, which makes 101 ticks, about
                // 5050 ms for duration 5.
                progressBar.setProgress(progress++);

                if (progress <= 100) {
                    handler.postDelayed(this, stagesMilli);
                    return;
                }

                closeInterstitial();
            }
        }, stagesMilli);
    }


    private void closeInterstitial() {
        // Stops further ticks posted through the handler field before the listener runs.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    public void saveState() {
        // Stored in the manager singleton rather than a Bundle, because the fragment builds a new
        // view after recreation.
        InterstitialState state = new InterstitialState(countdown, progress, closeButton.getVisibility() == VISIBLE);

        InterstitialManager.getInstance().setCurrentInterstitialState(state);
    }

    /**
     * The countdown and progress runnables started in init read the countdown and progress
     * fields, so they continue from the restored values.
     */
    public void restoreState() {
        InterstitialManager manager = InterstitialManager.getInstance();
        InterstitialState state = manager.getCurrentInterstitialState();

        if (state != null) {
            countdown = state.countdown;
            progress = state.progress;

            if (state.isCloseButtonVisible) {
                showCloseButton();
            } else {
                countdownLabel.setText(String.valueOf(countdown));
            }
        }
    }
}
