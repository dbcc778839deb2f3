/*
 * Shows a non-cancelable consent dialog with rounded corners, sized to 90% of the screen width.
 * The description is the configured popup text, or a default message built from the app name, with
 * the first occurrence of the app name in bold. Each of the three buttons records that the user
 * answered and then dismisses the dialog. Customize opens the consent screen, while accept and
 * continue turn analytics and error reporting on or off together through saveCookiesAnswer.
 */
package com.melvarex.controllers;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.AppParameters;
import com.google.android.material.textview.MaterialTextView;
import com.tordarex.grimper.R;

public class ConsentDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Window window = dialog.getWindow();

        if (window != null) {

            window.setBackgroundDrawableResource(R.drawable.rounded_corners);

        }

        // Back presses and outside taps do not dismiss it, so the user must press one of the
        // buttons.
        setCancelable(false);

        return dialog;

    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Set in onStart, once the dialog window exists. For example, a screen 1080 px wide
            // gives a dialog 972 px wide; the cast truncates any fraction.
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
            getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_consent_dialog, container, false);

        MaterialTextView customizeButton = rootView.findViewById(R.id.button_customize);

        MaterialTextView acceptButton = rootView.findViewById(R.id.button_accept);

        TextView continueButton = rootView.findViewById(R.id.button_continue);

        TextView descriptionTextView = rootView.findViewById(R.id.description_text);

        String appName = getString(R.string.app_name);

        String defaultConsentMessage = getString(R.string.cookie_consent_message, appName);
        // A null or empty configured text falls back to the default message.
        String consentMessage = !TextUtils.isEmpty(AppParameters.CONSENT_POPUP_TEXT)
                ? AppParameters.CONSENT_POPUP_TEXT
                : defaultConsentMessage;

        SpannableStringBuilder spannableTitle = new SpannableStringBuilder(consentMessage);
        // indexOf finds only the first occurrence. If the configured text lacks the app name it
        // returns -1, and no span is set.
        int startIndex = spannableTitle.toString().indexOf(appName);
        int endIndex = startIndex + appName.length();
        if (startIndex >= 0) {
            spannableTitle.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        descriptionTextView.setText(spannableTitle);

        SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext());

        customizeButton.setOnClickListener(view -> {

            // Customize marks the question as answered but leaves both consent flags unchanged,
            // for the consent screen to set.
            userPrefs.edit()
                    .putBoolean(getString(R.string.answer_cookies_advice_key_name), true)
                    .apply();

            UIAction openConsentViewUiAction = new UIAction(UIAction.UIActionType.OPEN_CONSENT_VIEW);

            UIActionManager.performUIAction(requireContext(), openConsentViewUiAction);

            ConsentDialogFragment.this.dismiss();

        });

        acceptButton.setOnClickListener(view -> {

            saveCookiesAnswer(userPrefs, true);

            ConsentDialogFragment.this.dismiss();

        });

        continueButton.setOnClickListener(view -> {

            saveCookiesAnswer(userPrefs, false);

            ConsentDialogFragment.this.dismiss();

        });


        return rootView;

    }

    private void saveCookiesAnswer(SharedPreferences userPrefs, boolean isAccepted) {

        // Sets the runtime flags first, then passes them to the analytics manager, then saves them
        // under the same keys ConsentFragment reads and writes.
        AppParameters.ERROR_REPORTING_ACTIVATED = isAccepted;
        AppParameters.ANALYTICS_GATHERING_ACTIVATED = isAccepted;

        AnalyticsManager
                .getAnalyticsManagerInstance()
                .setAnalyticsCollectionEnabled(AppParameters.ANALYTICS_GATHERING_ACTIVATED);

        AnalyticsManager.getAnalyticsManagerInstance()
                .setCrashlyticEnabled(AppParameters.ERROR_REPORTING_ACTIVATED);

        // apply writes asynchronously; all three values go in one edit.
        userPrefs.edit()
                .putBoolean(getString(R.string.answer_cookies_advice_key_name), true)
                .putBoolean(getString(R.string.authorise_analytics_key_name), isAccepted)
                .putBoolean(getString(R.string.authorise_reporting_key_name), isAccepted)
                .apply();

    }

}
