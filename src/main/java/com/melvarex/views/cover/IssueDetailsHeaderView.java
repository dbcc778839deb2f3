/*
 * Header row of the issue details list. onFinishInflate looks up every child once and wires each
 * clickable one to one method of HeaderViewCallback; bindAdapterToView then maps a
 * HeaderViewAdapter onto texts, visibilities, button tint and the cover image. Each listener reads
 * the callback at click time, so it can be set before or after binding, and clicks made while it
 * is null are dropped. The download layer is bound with the adapter's CoverLayerViewAdapter and
 * exposed through getCoverLayerView for later state updates.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.tordarex.grimper.R;

/**
 * First row of the issue details list: large cover, title, date, main action button and the
 * optional buttons (preview, audio, articles, contents, share, subscribe, sign in).
 * Root of issue_details_header_layout.
 */
public class IssueDetailsHeaderView extends LinearLayout {

    private ImageView coverImageView;
    private CoverLayerView coverLayerView;
    private TextView titleTextView;
    private TextView dateTextView;
    private TextView enrichmentTextView;
    private Button mainActionButton;
    private ImageButton previewButton;
    private ImageButton audioButton;
    private ImageButton articleButton;
    private ImageButton tableOfContentsButton;
    private ImageButton shareButton;
    private ImageButton moreButton;
    private Button subscribeButton;
    private Button signInButton;

    /**
     * Null until setHeaderViewCallback is called; every listener checks it, so while it is null
     * the buttons have no effect.
     */
    private HeaderViewCallback headerViewCallback;

    public IssueDetailsHeaderView(Context context) {
        super(context);
    }

    public IssueDetailsHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IssueDetailsHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        coverImageView = findViewById(R.id.header_cover_image_view);
        coverLayerView = findViewById(R.id.header_cover_layer_view);
        titleTextView = findViewById(R.id.header_title_text_view);
        dateTextView = findViewById(R.id.header_date_text_view);
        enrichmentTextView = findViewById(R.id.header_enrichment_text_view);
        mainActionButton = findViewById(R.id.header_main_action_button);
        previewButton = findViewById(R.id.header_preview_button);
        audioButton = findViewById(R.id.header_audio_button);
        articleButton = findViewById(R.id.header_article_button);
        tableOfContentsButton = findViewById(R.id.header_table_of_contents_button);
        shareButton = findViewById(R.id.header_share_button);
        moreButton = findViewById(R.id.header_more_button);
        subscribeButton = findViewById(R.id.header_subscribe_button);
        signInButton = findViewById(R.id.header_sign_in_button);

        // Each listener forwards to exactly one callback method; the cover image is clickable as
        // well.
        coverImageView.setOnClickListener(v -> {
            if (headerViewCallback != null) headerViewCallback.onCoverPressed();
        });
        mainActionButton.setOnClickListener(v -> {
            if (headerViewCallback != null) headerViewCallback.onMainActionButtonPressed();
        });
        previewButton.setOnClickListener(v -> {
            if (headerViewCallback != null) headerViewCallback.onPreviewButtonPressed();
        });
        audioButton.setOnClickListener(v -> {
            if (headerViewCallback != null) headerViewCallback.onAudioButtonPressed();
        });
        articleButton.setOnClickListener(v -> {
            if (headerViewCallback != null) headerViewCallback.onArticleActionButtonPressed();
        });
        tableOfContentsButton.setOnClickListener(v -> {
            if (headerViewCallback != null) headerViewCallback.onTableOfContentsButtonPressed();
        });
        shareButton.setOnClickListener(v -> {
            if (headerViewCallback != null) headerViewCallback.onShareButtonPressed();
        });
        moreButton.setOnClickListener(v -> {
            if (headerViewCallback != null) headerViewCallback.onMoreButtonPressed();
        });
        subscribeButton.setOnClickListener(v -> {
            if (headerViewCallback != null) headerViewCallback.onSubscribeButtonPressed();
        });
        signInButton.setOnClickListener(v -> {
            if (headerViewCallback != null) headerViewCallback.onSignInButtonPressed();
        });
    }

    public void setHeaderViewCallback(HeaderViewCallback headerViewCallback) {
        this.headerViewCallback = headerViewCallback;
    }

    /**
     * Requires onFinishInflate to have run. Every visibility is set on each call, so a recycled
     * header never keeps a button from an earlier bind; only the tint can carry over (see
     * applyButtonsColor).
     */
    public void bindAdapterToView(HeaderViewAdapter headerViewAdapter) {
        loadCover(headerViewAdapter);
        // A null coverLayerViewAdapter is replaced by a default IDLE adapter inside the layer,
        // which shows nothing.
        coverLayerView.fillViewWithData(headerViewAdapter.coverLayerViewAdapter);

        titleTextView.setText(headerViewAdapter.title);
        dateTextView.setText(headerViewAdapter.date);
        // Only the label's visibility depends on the adapter; its text is not set here.
        enrichmentTextView.setVisibility(headerViewAdapter.enrichmentAvailable ? VISIBLE : GONE);
        setContentDescription(headerViewAdapter.accessibilityDescription);

        // Label and visibility are separate: mainAction sets the text and enabled state, while
        // mainActionAvailable decides whether the button shows at all.
        setMainActionText(headerViewAdapter.mainAction);
        mainActionButton.setVisibility(headerViewAdapter.mainActionAvailable ? VISIBLE : GONE);

        previewButton.setVisibility(headerViewAdapter.previewAvailable ? VISIBLE : GONE);
        audioButton.setVisibility(headerViewAdapter.audioAvailable ? VISIBLE : GONE);
        articleButton.setVisibility(headerViewAdapter.reflowAvailable ? VISIBLE : GONE);
        // With both contents and sharing available, one "more" button offers the two
        boolean moreAvailable = headerViewAdapter.tableOfContentsAvailable && headerViewAdapter.shareAvailable;
        // With contents and share both true, only "more" shows; with just one of them true, only
        // that button shows; with both false, none shows.
        moreButton.setVisibility(moreAvailable ? VISIBLE : GONE);
        tableOfContentsButton.setVisibility(headerViewAdapter.tableOfContentsAvailable && !moreAvailable ? VISIBLE : GONE);
        shareButton.setVisibility(headerViewAdapter.shareAvailable && !moreAvailable ? VISIBLE : GONE);
        subscribeButton.setVisibility(headerViewAdapter.subscriptionAvailable ? VISIBLE : GONE);
        signInButton.setVisibility(headerViewAdapter.signInAvailable ? VISIBLE : GONE);

        applyButtonsColor(headerViewAdapter.actionButtonsColor);
    }

    private void loadCover(HeaderViewAdapter headerViewAdapter) {
        // All three sources are keyed by the same timestamp signature: the placeHolderUrl image is
        // requested alongside as a thumbnail, the placeholder drawable shows before anything
        // arrives, and coverSpareUrl is tried if coverUrl fails.
        ObjectKey signature = new ObjectKey(headerViewAdapter.coverTimestamp);
        Glide.with(getContext())
                .load(headerViewAdapter.coverUrl)
                .signature(signature)
                .placeholder(R.drawable.cover_placeholder)
                .thumbnail(Glide.with(getContext()).load(headerViewAdapter.placeHolderUrl).signature(signature))
                .error(Glide.with(getContext()).load(headerViewAdapter.coverSpareUrl).signature(signature))
                .into(coverImageView);
    }

    /**
     * -1 means no color: the buttons keep the theme's.
     */
    private void applyButtonsColor(int color) {
        // Returning early leaves any tint applied by an earlier bind in place.
        if (color == -1) {
            return;
        }

        ColorStateList colorStateList = ColorStateList.valueOf(color);
        // Text buttons get a background tint, while the icon-only buttons below get the color as
        // an icon filter.
        for (Button button : new Button[]{mainActionButton, subscribeButton, signInButton}) {
            ViewCompat.setBackgroundTintList(button, colorStateList);
        }
        for (ImageButton imageButton : new ImageButton[]{previewButton, audioButton, articleButton, tableOfContentsButton, shareButton, moreButton}) {
            imageButton.setColorFilter(color);
        }
    }

    /**
     * Public so the label can change without a full rebind; null or empty text disables the button
     * but leaves it visible.
     */
    public void setMainActionText(String mainAction) {
        mainActionButton.setText(mainAction);
        mainActionButton.setEnabled(!TextUtils.isEmpty(mainAction));
    }

    public CoverLayerView getCoverLayerView() {
        return coverLayerView;
    }

    public static class HeaderViewAdapter {
        public String coverUrl;
        public long coverTimestamp;
        public String placeHolderUrl;
        public String coverSpareUrl;
        /**
         * Left null by default; the layer then falls back to its own default adapter.
         */
        public CoverLayerView.CoverLayerViewAdapter coverLayerViewAdapter;
        public String title;
        public String date;
        public boolean enrichmentAvailable;
        public boolean reflowAvailable;
        public boolean previewAvailable;
        public boolean audioAvailable;
        public boolean tableOfContentsAvailable;
        public boolean shareAvailable;
        public boolean mainActionAvailable;
        public boolean subscriptionAvailable;
        public boolean signInAvailable;
        public String mainAction;
        /**
         * The default -1 keeps the theme colors; see applyButtonsColor.
         */
        public int actionButtonsColor = -1;
        public String accessibilityDescription;
    }

    /**
     * Each method matches one button, plus onCoverPressed for the cover image; the table of
     * contents and share methods fire only when the "more" button is not shown in their place.
     */
    public interface HeaderViewCallback {
        void onCoverPressed();

        void onPreviewButtonPressed();

        void onAudioButtonPressed();

        void onMoreButtonPressed();

        void onTableOfContentsButtonPressed();

        void onShareButtonPressed();

        void onMainActionButtonPressed();

        void onArticleActionButtonPressed();

        void onSubscribeButtonPressed();

        void onSignInButtonPressed();
    }
}
