/*
 * Shows a consent screen with a general description followed by three titled sections. Each
 * section has a title, a switch on the same row and a description, with 1dp separators between the
 * blocks. Children are looked up and wired in onFinishInflate; bindAdapterToView then fills texts
 * and switch states from a ConsentViewAdapter. Switch changes pass through one shared listener to
 * a weakly held ConsentViewCallback, but only the analytics and reporting switches are forwarded.
 * onMeasure and onLayout both take the content column as the smaller of 90% of the width and
 * 600dp, centre it, and stack the rows with fixed dp gaps.
 */
package com.melvarex.views.plus;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.melvarex.utils.Utils;
import com.tordarex.grimper.R;

import java.lang.ref.WeakReference;

public class ConsentView extends ViewGroup {

    private TextView generalDescriptionTextView;
    private View separatorView1;
    private TextView neededTitleTextView;
    private SwitchCompat neededSwitch;
    private TextView neededDescriptionTextView;
    private View separatorView2;
    private TextView analyticsTitleTextView;
    private SwitchCompat analyticsSwitch;
    private TextView analyticsDescriptionTextView;
    private View separatorView3;
    private TextView reportingTitleTextView;
    private SwitchCompat reportingSwitch;
    private TextView reportingDescriptionTextView;

    /**
     * A weak reference, so the view does not keep the callback alive. The caller must hold its own
     * strong reference, or forwarding stops silently once the callback object is collected.
     */
    private WeakReference<ConsentViewCallback> consentViewCallbackWeakReference;

    /**
     * All three switches share this listener, which dispatches by view id. The needed switch
     * matches neither id, so its changes are ignored here.
     */
    private final CompoundButton.OnCheckedChangeListener onCheckedChangeListener = (buttonView, isChecked) -> {
        ConsentViewCallback consentViewCallback = consentViewCallbackWeakReference.get();
        // With no callback set yet, or once it is collected, the change reaches no one.
        if (consentViewCallback == null) {
            return;
        }
        if (buttonView.getId() == R.id.analytics_switch) {
            consentViewCallback.onAnalyticsSwitched(isChecked);
        } else if (buttonView.getId() == R.id.reporting_switch) {
            consentViewCallback.onReportingSwitched(isChecked);
        }
    };

    public ConsentView(Context context) {
        super(context);
    }

    public ConsentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConsentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    /**
     * Every other method reads these fields, so they must be set first; until onFinishInflate has
     * run they are null.
     */
    private void initView() {
        this.generalDescriptionTextView = findViewById(R.id.general_description_text_view);
        this.separatorView1 = findViewById(R.id.separator_line_view_1);
        this.neededTitleTextView = findViewById(R.id.needed_title_text_view);
        this.neededSwitch = findViewById(R.id.needed_switch);
        this.neededSwitch.setOnCheckedChangeListener(onCheckedChangeListener);
        this.neededDescriptionTextView = findViewById(R.id.needed_description_text_view);
        this.separatorView2 = findViewById(R.id.separator_line_view_2);
        this.analyticsTitleTextView = findViewById(R.id.analytics_title_text_view);
        this.analyticsSwitch = findViewById(R.id.analytics_switch);
        this.analyticsSwitch.setOnCheckedChangeListener(onCheckedChangeListener);
        this.analyticsDescriptionTextView = findViewById(R.id.analytics_description_text_view);
        // LinkMovementMethod makes link spans in the analytics description respond to taps; the
        // other descriptions are not given it.
        this.analyticsDescriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());
        this.separatorView3 = findViewById(R.id.separator_line_view_3);
        this.reportingTitleTextView = findViewById(R.id.reporting_title_text_view);
        this.reportingSwitch = findViewById(R.id.reporting_switch);
        this.reportingSwitch.setOnCheckedChangeListener(onCheckedChangeListener);
        this.reportingDescriptionTextView = findViewById(R.id.reporting_description_text_view);
        // An empty reference lets the listener run before any callback is set, because get() then
        // returns null. It also replaces any callback set before inflation finished, so
        // setConsentViewCallback has to be called afterwards.
        this.consentViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Replaces any earlier callback; passing null stops forwarding.
     */
    public void setConsentViewCallback(ConsentViewCallback consentViewCallback) {
        this.consentViewCallbackWeakReference = new WeakReference<>(consentViewCallback);
    }

    /**
     * setChecked fires the shared listener when the state actually changes. If a callback is
     * already set, binding can therefore report the adapter's analytics and reporting values to
     * it. Call this only after inflation has finished, since it writes straight into the child
     * views.
     */
    public void bindAdapterToView(ConsentViewAdapter consentViewAdapter) {
        this.generalDescriptionTextView.setText(consentViewAdapter.generalDescription);

        this.neededDescriptionTextView.setText(consentViewAdapter.neededDescription);
        // The needed switch is forced on and disabled whatever the adapter holds, so the user
        // cannot turn it off.
        this.neededSwitch.setChecked(true);
        this.neededSwitch.setEnabled(false);

        this.analyticsDescriptionTextView.setText(consentViewAdapter.analyticsDescription);
        this.analyticsSwitch.setChecked(consentViewAdapter.analyticsChecked);

        this.reportingDescriptionTextView.setText(consentViewAdapter.reportingDescription);
        this.reportingSwitch.setChecked(consentViewAdapter.reportingChecked);
    }

    /**
     * A plain value holder that bindAdapterToView reads field by field. It has no flag for the
     * needed section because that switch is forced on.
     */
    public static class ConsentViewAdapter {
        public String generalDescription;
        public String neededDescription;
        public String analyticsDescription;
        public boolean analyticsChecked;
        public String reportingDescription;
        public boolean reportingChecked;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        final int maxLinearLayoutWidth = Utils.convertDpToPx(getContext(), 600);
        // For example, a 1080 px parent on a screen where 600dp converts to 1650 px gives min(972,
        // 1650) = 972. On wide screens the 600dp cap wins instead.
        final int linearLayoutWidth = Math.min(parentWidth * 9 / 10, maxLinearLayoutWidth);

        this.generalDescriptionTextView.measure(MeasureSpec.makeMeasureSpec(linearLayoutWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Each separator matches the measured width of the text block above it, so a short
        // description yields a short line.
        this.separatorView1.measure(MeasureSpec.makeMeasureSpec(this.generalDescriptionTextView.getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 1), MeasureSpec.EXACTLY));
        // Titles and switches are measured at their natural size, with no width limit.
        this.neededTitleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        this.neededSwitch.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        this.neededDescriptionTextView.measure(MeasureSpec.makeMeasureSpec(linearLayoutWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        this.separatorView2.measure(MeasureSpec.makeMeasureSpec(this.neededDescriptionTextView.getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 1), MeasureSpec.EXACTLY));
        this.analyticsTitleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        this.analyticsSwitch.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        this.analyticsDescriptionTextView.measure(MeasureSpec.makeMeasureSpec(linearLayoutWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        this.separatorView3.measure(MeasureSpec.makeMeasureSpec(this.analyticsDescriptionTextView.getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 1), MeasureSpec.EXACTLY));
        this.reportingTitleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        this.reportingSwitch.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        this.reportingDescriptionTextView.measure(MeasureSpec.makeMeasureSpec(linearLayoutWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Switch heights are left out because each switch sits centred on its title row. The 220dp
        // covers the fixed gaps in onLayout, four of 25dp and six of 15dp, 190dp in all, leaving
        // 30dp under the last description.
        final int desiredHeight = this.generalDescriptionTextView.getMeasuredHeight() +
                this.separatorView1.getMeasuredHeight() +
                this.neededTitleTextView.getMeasuredHeight() +
                this.neededDescriptionTextView.getMeasuredHeight() +
                this.separatorView2.getMeasuredHeight() +
                this.analyticsTitleTextView.getMeasuredHeight() +
                this.analyticsDescriptionTextView.getMeasuredHeight() +
                this.separatorView3.getMeasuredHeight() +
                this.reportingTitleTextView.getMeasuredHeight() +
                this.reportingDescriptionTextView.getMeasuredHeight() +
                Utils.convertDpToPx(getContext(), 220);

        // The width fills the parent, while the height is the content sum and ignores the parent's
        // height spec.
        setMeasuredDimension(parentWidth, desiredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = r - l;

        final int maxLinearLayoutWidth = Utils.convertDpToPx(getContext(), 600);
        // This is the same column formula as onMeasure, but applied to the laid-out width. For
        // example, a width of 1080 gives a 972 column and a side margin of (1080 - 972) / 2 = 54.
        final int sideMarginLinearLayout = (width - Math.min(width * 9 / 10, maxLinearLayoutWidth)) / 2;

        // Layout generalDescriptionTextView
        int leftMargin = sideMarginLinearLayout;
        // The column starts 25dp below the view's top. Text blocks are left-aligned at the side
        // margin, while separators are centred on their own width.
        int topMargin = Utils.convertDpToPx(getContext(), 25);
        int rightMargin = leftMargin + this.generalDescriptionTextView.getMeasuredWidth();
        int bottomMargin = topMargin + this.generalDescriptionTextView.getMeasuredHeight();
        this.generalDescriptionTextView.layout(leftMargin, topMargin, rightMargin, bottomMargin);

        // Layout separatorView1
        leftMargin = (width - this.separatorView1.getMeasuredWidth()) / 2;
        topMargin = this.generalDescriptionTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
        rightMargin = leftMargin + this.separatorView1.getMeasuredWidth();
        bottomMargin = topMargin + this.separatorView1.getMeasuredHeight();
        this.separatorView1.layout(leftMargin, topMargin, rightMargin, bottomMargin);

        // Layout neededTitleTextView
        leftMargin = sideMarginLinearLayout;
        topMargin = this.separatorView1.getBottom() + Utils.convertDpToPx(getContext(), 25);
        rightMargin = leftMargin + this.neededTitleTextView.getMeasuredWidth();
        bottomMargin = topMargin + this.neededTitleTextView.getMeasuredHeight();
        this.neededTitleTextView.layout(leftMargin, topMargin, rightMargin, bottomMargin);

        // Layout neededSwitch
        rightMargin = width - sideMarginLinearLayout;
        leftMargin = rightMargin - this.neededSwitch.getMeasuredWidth();
        // The switch is right-aligned to the column edge and centred vertically on its title. If
        // the switch is taller than the title, the offset goes negative and the switch starts
        // above the title's top.
        topMargin = this.neededTitleTextView.getTop() + (this.neededTitleTextView.getMeasuredHeight() - this.neededSwitch.getMeasuredHeight()) / 2;
        bottomMargin = topMargin + this.neededSwitch.getMeasuredHeight();
        this.neededSwitch.layout(leftMargin, topMargin, rightMargin, bottomMargin);

        // Layout neededDescriptionTextView
        leftMargin = sideMarginLinearLayout;
        // The description is placed 15dp below its title, measured from the title's bottom, so a
        // taller switch does not push it down.
        topMargin = this.neededTitleTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
        rightMargin = leftMargin + this.neededDescriptionTextView.getMeasuredWidth();
        bottomMargin = topMargin + this.neededDescriptionTextView.getMeasuredHeight();
        this.neededDescriptionTextView.layout(leftMargin, topMargin, rightMargin, bottomMargin);

        // Layout separatorView2
        leftMargin = (width - this.separatorView2.getMeasuredWidth()) / 2;
        topMargin = this.neededDescriptionTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
        rightMargin = leftMargin + this.separatorView2.getMeasuredWidth();
        bottomMargin = topMargin + this.separatorView2.getMeasuredHeight();
        this.separatorView2.layout(leftMargin, topMargin, rightMargin, bottomMargin);

        // Layout analyticsTitleTextView
        leftMargin = sideMarginLinearLayout;
        topMargin = this.separatorView2.getBottom() + Utils.convertDpToPx(getContext(), 25);
        rightMargin = leftMargin + this.analyticsTitleTextView.getMeasuredWidth();
        bottomMargin = topMargin + this.analyticsTitleTextView.getMeasuredHeight();
        this.analyticsTitleTextView.layout(leftMargin, topMargin, rightMargin, bottomMargin);

        // Layout analyticsSwitch
        rightMargin = width - sideMarginLinearLayout;
        leftMargin = rightMargin - this.analyticsSwitch.getMeasuredWidth();
        topMargin = this.analyticsTitleTextView.getTop() + (this.analyticsTitleTextView.getMeasuredHeight() - this.analyticsSwitch.getMeasuredHeight()) / 2;
        bottomMargin = topMargin + this.analyticsSwitch.getMeasuredHeight();
        this.analyticsSwitch.layout(leftMargin, topMargin, rightMargin, bottomMargin);

        // Layout analyticsDescriptionTextView
        leftMargin = sideMarginLinearLayout;
        topMargin = this.analyticsTitleTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
        rightMargin = leftMargin + this.analyticsDescriptionTextView.getMeasuredWidth();
        bottomMargin = topMargin + this.analyticsDescriptionTextView.getMeasuredHeight();
        this.analyticsDescriptionTextView.layout(leftMargin, topMargin, rightMargin, bottomMargin);

        // Layout separatorView3
        leftMargin = (width - this.separatorView3.getMeasuredWidth()) / 2;
        topMargin = this.analyticsDescriptionTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
        rightMargin = leftMargin + this.separatorView3.getMeasuredWidth();
        bottomMargin = topMargin + this.separatorView3.getMeasuredHeight();
        this.separatorView3.layout(leftMargin, topMargin, rightMargin, bottomMargin);

        // Layout reportingTitleTextView
        leftMargin = sideMarginLinearLayout;
        topMargin = this.separatorView3.getBottom() + Utils.convertDpToPx(getContext(), 25);
        rightMargin = leftMargin + this.reportingTitleTextView.getMeasuredWidth();
        bottomMargin = topMargin + this.reportingTitleTextView.getMeasuredHeight();
        this.reportingTitleTextView.layout(leftMargin, topMargin, rightMargin, bottomMargin);

        // Layout reportingSwitch
        rightMargin = width - sideMarginLinearLayout;
        leftMargin = rightMargin - this.reportingSwitch.getMeasuredWidth();
        topMargin = this.reportingTitleTextView.getTop() + (this.reportingTitleTextView.getMeasuredHeight() - this.reportingSwitch.getMeasuredHeight()) / 2;
        bottomMargin = topMargin + this.reportingSwitch.getMeasuredHeight();
        this.reportingSwitch.layout(leftMargin, topMargin, rightMargin, bottomMargin);

        // Layout reportingDescriptionTextView
        leftMargin = sideMarginLinearLayout;
        topMargin = this.reportingTitleTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
        rightMargin = leftMargin + this.reportingDescriptionTextView.getMeasuredWidth();
        bottomMargin = topMargin + this.reportingDescriptionTextView.getMeasuredHeight();
        this.reportingDescriptionTextView.layout(leftMargin, topMargin, rightMargin, bottomMargin);
    }

    /**
     * Receives only analytics and reporting changes, each with the switch's new checked state.
     */
    public interface ConsentViewCallback {
        void onAnalyticsSwitched(boolean checked);
        void onReportingSwitched(boolean checked);
    }
}
