/*
 * Builds an about screen as a custom ViewGroup that stacks an app icon, a thin separator, an
 * optional description, a developed-by line, a label icon and an underlined learn-more button,
 * each centred horizontally. Child views are looked up once in onFinishInflate, so the other
 * methods depend on inflation having finished. onMeasure sizes the icons from the parent width and
 * a golden-ratio factor, shrinks them further in landscape, and stores the summed content height
 * in contentHeight. onLayout reads that field to push the stack down by about 38% of any spare
 * vertical space. The two icon setters load remote images with Glide once the icons have a
 * measured size.
 */
package com.melvarex.views.plus;

import android.content.Context;
import android.content.res.Configuration;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.actions.UIActionParser;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;
import com.tordarex.grimper.R;

public class AboutView extends ViewGroup {

    private ImageView appIconImageView;
    private View separatorView;
    private TextView descriptionTextView;
    private TextView developedByTextView;
    private ImageView labelIconImageView;
    private Button learnMoreButton;

    /**
     * Total stacked height of the children plus fixed gaps. onMeasure writes it and onLayout reads
     * it to place the first child, so it only holds a meaningful value after a measure pass.
     */
    private int contentHeight;

    public AboutView(Context context) {
        super(context);
    }

    public AboutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AboutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        appIconImageView = findViewById(R.id.app_icon_image_view);
        separatorView = findViewById(R.id.separator_line_view);
        descriptionTextView = findViewById(R.id.description_text_view);
        developedByTextView = findViewById(R.id.developed_by_text_view);
        labelIconImageView = findViewById(R.id.label_icon_image_view);
        learnMoreButton = findViewById(R.id.learn_more_button);

        // The underline span covers the whole string, from 0 to its length, so the button looks
        // like a link while its text stays the same.
        String learnMore = getContext().getString(R.string.learn_more);
        final SpannableString contentSpannableString = new SpannableString(learnMore);
        contentSpannableString.setSpan(new UnderlineSpan(), 0, contentSpannableString.length(), 0);
        learnMoreButton.setText(contentSpannableString);
        learnMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click parses a fixed action URI into a UIAction and lets UIActionManager
                // carry it out with this view's context.
                UIAction uiAction = UIActionParser.parseUIAction("mozzo://open_webview_inside?url=https://publisher.example/solutions-mag.php");
                UIActionManager.performUIAction(getContext(), uiAction);
            }
        });
    }

    /**
     * post queues the load on the view's message queue, so the icon's measured width and height
     * are read when it runs rather than at call time. Those sizes become the Glide override, so
     * the bitmap is decoded at the icon's displayed size. The application context ties the request
     * to the application lifecycle rather than to this view.
     */
    public void setLogoUrl(String logoUrl) {
        post(() -> Glide.with(getContext().getApplicationContext())
                .load(logoUrl)
                .listener(new ImageRequestListener(getContext()))
                .apply(new RequestOptions()
                        .override(appIconImageView.getMeasuredWidth(), appIconImageView.getMeasuredHeight()))
                .into(appIconImageView));
    }

    /**
     * This is the only shown method that makes the description visible. onMeasure and onLayout
     * branch on this visibility to decide whether to reserve its height and where the developed-by
     * line starts.
     */
    public void setEditorText(String editorText) {
        descriptionTextView.setVisibility(View.VISIBLE);
        descriptionTextView.setText(editorText);
    }

    /**
     * Hides the developed-by line together with the learn-more button; the label icon stays.
     */
    public void hideDevelopedByTextView() {
        developedByTextView.setVisibility(View.GONE);
        learnMoreButton.setVisibility(View.GONE);
    }

    /**
     * Same deferred, size-overridden load as setLogoUrl, aimed at the label icon.
     */
    public void setLabelIconUrl(String labelIconUrl) {
        post(() -> Glide.with(getContext().getApplicationContext())
                .load(labelIconUrl).
                        apply(new RequestOptions()
                                .override(labelIconImageView.getMeasuredWidth(), labelIconImageView.getMeasuredHeight()))
                .listener(new ImageRequestListener(getContext())).into(labelIconImageView));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        // The icon width is the parent width divided by the golden ratio, truncated to whole
        // pixels.
        int widthMax = (int) (parentWidth / GenericConst.GOLDEN_RATIO);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Compound division on an int narrows the double result back to int, truncating toward
            // zero.
            widthMax /= Math.pow(GenericConst.GOLDEN_RATIO, 2d);
        }

        // The width is exact and the height unspecified, so the icon's height comes from its own
        // content and scale settings.
        appIconImageView.measure(MeasureSpec.makeMeasureSpec(widthMax, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The separator is one golden-ratio step narrower than the icon and exactly 1dp tall.
        int widthSeparatorMax = (int) (widthMax / GenericConst.GOLDEN_RATIO);
        separatorView.measure(MeasureSpec.makeMeasureSpec(widthSeparatorMax, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 1), MeasureSpec.EXACTLY));

        if (descriptionTextView.getVisibility() == View.VISIBLE) {
            // The description may wrap within 90% of the parent width, e.g. 972 px of a 1080 px
            // parent, but it can be narrower if its text is short.
            int widthOfDescriptionTextView = parentWidth * 9 / 10;
            descriptionTextView.measure(MeasureSpec.makeMeasureSpec(widthOfDescriptionTextView, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        developedByTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // For example, a 1000 px parent gives (int)(1000 * 0.381966011231047) = 381 px before any
        // landscape reduction.
        int widthlabelIconImageView = (int) (parentWidth * 0.381966011231047); // Portrait : 1 / Phi^2
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            widthlabelIconImageView /= Math.pow(GenericConst.GOLDEN_RATIO, 2d); // Landscape : further divided by Phi^2
        }

        labelIconImageView.measure(MeasureSpec.makeMeasureSpec(widthlabelIconImageView, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        learnMoreButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The developed-by height is counted twice because onLayout leaves a blank gap of that
        // height below it. The 40dp covers the 20dp gap under the app icon and the 20dp gap above
        // the button.
        contentHeight = appIconImageView.getMeasuredHeight()
                + separatorView.getMeasuredHeight()
                + developedByTextView.getMeasuredHeight() * 2
                + labelIconImageView.getMeasuredHeight()
                + learnMoreButton.getMeasuredHeight()
                + Utils.convertDpToPx(getContext(), 40);

        // With a description, the extra 20dp is the gap between the separator and the description;
        // the developed-by line then follows the description directly.
        if (descriptionTextView.getVisibility() == View.VISIBLE) {
            contentHeight += descriptionTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 20);
        } else {
            // Developed-by then takes that 20dp slot below the separator.
            contentHeight += Utils.convertDpToPx(getContext(), 20);
        }

        // The view reports at least the parent height and grows past it when the content needs
        // more, e.g. a 1500 px parent with 1800 px of content measures 1800.
        int desiredHeight = parentHeight;
        if (contentHeight > parentHeight) {
            desiredHeight = contentHeight;
        }

        setMeasuredDimension(parentWidth, desiredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;

        int currentTop = 0;
        // About 38% of the spare space goes above the content, e.g. height 2000 with content 1000
        // starts the icon at 381. When the content fills or exceeds the height, it starts at 0.
        if (height > contentHeight) {
            currentTop = (int) ((height - contentHeight) * 0.381966011231047); // 1 / Phi^2 of the free space
        }

        // Layout appIconImageView
        int left = (width - appIconImageView.getMeasuredWidth()) / 2;
        int right = left + appIconImageView.getMeasuredWidth();
        appIconImageView.layout(left, currentTop, right, currentTop + appIconImageView.getMeasuredHeight());

        // Layout separatorView
        left = (width - separatorView.getMeasuredWidth()) / 2;
        // Each child is centred horizontally by halving the leftover width. Vertical positions
        // chain from the previous child's bottom, so the layout steps must keep the visual order.
        currentTop = appIconImageView.getBottom() + Utils.convertDpToPx(getContext(), 20);
        right = left + separatorView.getMeasuredWidth();
        separatorView.layout(left, currentTop, right, currentTop + separatorView.getMeasuredHeight());

        // Layout descriptionTextView
        left = (width - descriptionTextView.getMeasuredWidth()) / 2;
        currentTop = separatorView.getBottom() + Utils.convertDpToPx(getContext(), 20);
        right = left + descriptionTextView.getMeasuredWidth();
        descriptionTextView.layout(left, currentTop, right, currentTop + descriptionTextView.getMeasuredHeight());

        // Layout developedByTextView
        left = (width - developedByTextView.getMeasuredWidth()) / 2;
        // Mirrors the branch in onMeasure: with no visible description, the developed-by line
        // takes the 20dp slot right below the separator.
        if (descriptionTextView.getVisibility() == View.VISIBLE) {
            currentTop = descriptionTextView.getBottom();
        } else {
            currentTop = separatorView.getBottom() + Utils.convertDpToPx(getContext(), 20);
        }
        right = left + developedByTextView.getMeasuredWidth();
        developedByTextView.layout(left, currentTop, right, currentTop + developedByTextView.getMeasuredHeight());

        // Layout labelIconImageView
        left = (width - labelIconImageView.getMeasuredWidth()) / 2;
        // The label icon starts one developed-by height below that line's bottom, which is the
        // doubled height reserved in onMeasure.
        currentTop = developedByTextView.getBottom() + developedByTextView.getMeasuredHeight();
        right = left + labelIconImageView.getMeasuredWidth();
        labelIconImageView.layout(left, currentTop, right, currentTop + labelIconImageView.getMeasuredHeight());

        // Layout learnMoreButton
        left = (width - learnMoreButton.getMeasuredWidth()) / 2;
        // This 20dp gap before the button is the second half of the 40dp reserved in onMeasure.
        currentTop = labelIconImageView.getBottom() + Utils.convertDpToPx(getContext(), 20);
        right = left + learnMoreButton.getMeasuredWidth();
        learnMoreButton.layout(left, currentTop, right, currentTop + learnMoreButton.getMeasuredHeight());
    }
}
