/*
 * Consent popup whose buttons live in a custom ConsentPopupView and are wired through a callback.
 * Continue and accept save one choice for analytics and error reporting together, while customize
 * only marks the question as answered and opens the consent screen. The dialog has no title,
 * cannot be cancelled, is slightly transparent and slides in. Its slide animation is cleared in
 * onPause and restored 500 ms after onResume. show commits with state loss allowed, and reports a
 * failed transaction instead of throwing.
 */
package com.melvarex.controllers;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.AppParameters;
import com.melvarex.views.overview.ConsentPopupView;
import com.tordarex.grimper.R;

public class ConsentPopup extends DialogFragment {

    private ConsentPopupView consentView;
    /**
     * Fetched in onCreate, so the button callbacks and saveCookiesAnswer can use it once the
     * fragment is created.
     */
    private SharedPreferences userPrefs;

    private final ConsentPopupView.ConsentPopupViewCallback consentPopupViewCallback
            = new ConsentPopupView.ConsentPopupViewCallback() {
        @Override
        public void onContinueButtonClicked() {

            saveCookiesAnswer(false);

            ConsentPopup.this.dismiss();

        }

        @Override
        public void onCustomiseButtonClicked() {

            // Marks the question as answered but leaves both consent flags unchanged.
            userPrefs.edit()
                    .putBoolean(getString(R.string.answer_cookies_advice_key_name), true)
                    .apply();

            UIAction openConsentViewUiAction = new UIAction(UIAction.UIActionType.OPEN_CONSENT_VIEW);

            UIActionManager.performUIAction(requireContext(), openConsentViewUiAction);

            ConsentPopup.this.dismiss();
        }

        @Override
        public void onAcceptButtonClicked() {

            saveCookiesAnswer(true);

            ConsentPopup.this.dismiss();

        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext());

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        consentView = (ConsentPopupView) inflater.inflate(R.layout.consent_dialog_layout, container);

        consentView.setConsentPopupViewCallback(consentPopupViewCallback);

        return consentView;

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Passes the configured popup text as it is, with no default text in this class.
        consentView.setConsentMessage(AppParameters.CONSENT_POPUP_TEXT);

    }

    /**
     * Sets the runtime flags, passes them to the analytics manager, then persists them along with
     * the answered marker.
     */
    private void saveCookiesAnswer(boolean isAccepted) {

        AppParameters.ERROR_REPORTING_ACTIVATED = isAccepted;
        AppParameters.ANALYTICS_GATHERING_ACTIVATED = isAccepted;

        AnalyticsManager
                .getAnalyticsManagerInstance()
                .setAnalyticsCollectionEnabled(AppParameters.ANALYTICS_GATHERING_ACTIVATED);

        AnalyticsManager.getAnalyticsManagerInstance()
                .setCrashlyticEnabled(AppParameters.ERROR_REPORTING_ACTIVATED);

        userPrefs.edit()
                .putBoolean(getString(R.string.answer_cookies_advice_key_name), true)
                .putBoolean(getString(R.string.authorise_analytics_key_name), isAccepted)
                .putBoolean(getString(R.string.authorise_reporting_key_name), isAccepted)
                .apply();

    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Window window = dialog.getWindow();

        // requestFeature must come before the dialog gets its content, which is why it is called
        // here.
        window.requestFeature(Window.FEATURE_NO_TITLE);

        // An alpha of 0.85 makes the whole dialog window slightly see-through.
        window.getAttributes().alpha = 0.85f;

        window.getAttributes().windowAnimations = R.style.DialogAnimationSlide;

        // Back presses and outside taps do not dismiss it; only the three buttons do.
        setCancelable(false);

        return dialog;

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();

        //Remove the window animation while paused
        requireDialog().getWindow().setWindowAnimations(-1);
    }

    @Override
    public void onResume() {

        super.onResume();

        // Without a view there is nothing to post the delayed task on.
        if (getView() == null) {

            return;

        }

        // Until this task runs, the window keeps the animation cleared in onPause. The getDialog
        // check skips the restore if the dialog is gone by then.
        requireView().postDelayed(() -> {

            if (getDialog() != null) {

                //Restore the window animation after a short delay
                requireDialog().getWindow().setWindowAnimations(R.style.DialogAnimationSlide);

            }

        }, 500);

    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {

        // commitAllowingStateLoss does not throw when state is already saved. Any
        // IllegalStateException from the transaction is reported, and the popup is not added.
        try {

            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();

        } catch (IllegalStateException e){

            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);

        }

    }
}
