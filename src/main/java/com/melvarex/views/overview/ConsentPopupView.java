/*
 * Holds the consent popup's message and three buttons, whose views come from the XML this view is
 * inflated from. onFinishInflate wires each button to the matching method of an optional callback
 * and shows the default message. setConsentMessage can then replace the text, and in every case
 * the first place the app name appears is set in bold.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvarex.utils.Utils;
import com.tordarex.grimper.R;

/**
 * Content of the first-run consent popup: the message and the customise, continue without
 * accepting, and accept buttons.
 */
public class ConsentPopupView extends LinearLayout {

    private TextView messageTextView;
    /**
     * Held strongly, unlike the weak callbacks of the overview views. Clicks before it is set are
     * ignored.
     */
    private ConsentPopupViewCallback consentPopupViewCallback;

    public ConsentPopupView(Context context) {
        super(context);
    }

    public ConsentPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // onFinishInflate runs only when the view is built from XML, after its children exist. A
        // view created with new never looks up its children.
        messageTextView = findViewById(R.id.consent_popup_message_text_view);
        findViewById(R.id.consent_popup_customise_button).setOnClickListener(v -> {
            if (consentPopupViewCallback != null) {
                consentPopupViewCallback.onCustomiseButtonClicked();
            }
        });
        findViewById(R.id.consent_popup_continue_button).setOnClickListener(v -> {
            if (consentPopupViewCallback != null) {
                consentPopupViewCallback.onContinueButtonClicked();
            }
        });
        findViewById(R.id.consent_popup_accept_button).setOnClickListener(v -> {
            if (consentPopupViewCallback != null) {
                consentPopupViewCallback.onAcceptButtonClicked();
            }
        });
        // Null shows the default message straight away.
        setConsentMessage(null);
    }

    public void setConsentPopupViewCallback(ConsentPopupViewCallback consentPopupViewCallback) {
        this.consentPopupViewCallback = consentPopupViewCallback;
    }

    /**
     * An empty message falls back to the default one. The app name is set in bold.
     */
    public void setConsentMessage(String consentMessage) {
        // Looked up even when a custom message is given, because the bold step searches for it.
        String appName = getContext().getString(R.string.app_name);
        String message = Utils.isEmptyString(consentMessage)
                ? getContext().getString(R.string.cookie_consent_message, appName)
                : consentMessage;

        SpannableStringBuilder spannableMessage = new SpannableStringBuilder(message);
        // indexOf finds only the first occurrence. Example: with app name "Foo" and text "Use Foo.
        // Foo stores...", only characters 4 to 7 are bold. If the name is absent, the text is
        // shown plain.
        int startIndex = message.indexOf(appName);
        if (startIndex >= 0) {
            spannableMessage.setSpan(new StyleSpan(Typeface.BOLD), startIndex, startIndex + appName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        messageTextView.setText(spannableMessage);
    }

    public interface ConsentPopupViewCallback {
        void onContinueButtonClicked();

        void onCustomiseButtonClicked();

        void onAcceptButtonClicked();
    }
}
