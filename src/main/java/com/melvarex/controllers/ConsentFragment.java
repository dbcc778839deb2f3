/*
 * Consent settings screen that shows analytics and error-reporting switches with configurable
 * descriptions. Switch changes from ConsentView go through consentViewCallback into
 * SharedPreferences only. The fragment also listens to those preferences, and on a change to
 * either key it updates the matching AppParameters flag and the analytics manager. The listener is
 * registered in onViewCreated and removed in onDestroyView. A saved orientation lets onResume skip
 * logging the screen again right after a rotation.
 */
package com.melvarex.controllers;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.AppParameters;
import com.melvarex.views.plus.ConsentView;
import com.tordarex.grimper.R;

public class ConsentFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener{

    private ConsentView consentView;
    /**
     * One editor is created per view and reused for each switch change; each write is applied at
     * once.
     */
    private SharedPreferences.Editor preferencesEditor;
    /**
     * Set in onViewStateRestored and cleared at the end of onResume, so only the resume right
     * after a rotation skips the screen log.
     */
    private boolean rotated = false;

    private final ConsentView.ConsentViewCallback consentViewCallback = new ConsentView.ConsentViewCallback() {

        @Override
        public void onAnalyticsSwitched(boolean isAccepted) {

            // Writes only the preference; the runtime flag and the analytics manager follow
            // through onSharedPreferenceChanged.
            preferencesEditor.putBoolean(getString(R.string.authorise_analytics_key_name), isAccepted).apply();

        }

        @Override
        public void onReportingSwitched(boolean isAccepted) {

            preferencesEditor.putBoolean(getString(R.string.authorise_reporting_key_name), isAccepted).apply();

        }

    };


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.consent_layout, container, false);

        consentView = rootView.findViewById(R.id.consent_view);

        return rootView;

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        preferencesEditor = userPrefs.edit();
        // Registered until onDestroyView so that each switch write reaches
        // onSharedPreferenceChanged, which updates the runtime flags.
        userPrefs.registerOnSharedPreferenceChangeListener(this);

        // The callback is set before binding, so switch changes are reported as soon as the view
        // is bound.
        consentView.setConsentViewCallback(consentViewCallback);

        ConsentView.ConsentViewAdapter consentViewAdapter = new ConsentView.ConsentViewAdapter();

        String defaultDescription = getString(R.string.global_consent_description);
        // Each description uses the configured text when it is non-empty, otherwise the string
        // resource; defaultDescription is reused for each lookup.
        consentViewAdapter.generalDescription = (!TextUtils.isEmpty(AppParameters.CONSENT_INTRO_TEXT))
                ? AppParameters.CONSENT_INTRO_TEXT
                : defaultDescription;

        defaultDescription = getString(R.string.needed_description);
        consentViewAdapter.neededDescription = (!TextUtils.isEmpty(AppParameters.CONSENT_FOR_NEEDED))
                ? AppParameters.CONSENT_FOR_NEEDED
                : defaultDescription;

        defaultDescription = getString(R.string.analytics_description);
        consentViewAdapter.analyticsDescription = (!TextUtils.isEmpty(AppParameters.CONSENT_FOR_ANALYTICS))
                ? AppParameters.CONSENT_FOR_ANALYTICS
                : defaultDescription;

        // With no stored choice, both switches start unchecked, as MainActivity reads them.
        consentViewAdapter.analyticsChecked =
                userPrefs.getBoolean(getString(R.string.authorise_analytics_key_name), false);

        defaultDescription = getString(R.string.reporting_description);
        consentViewAdapter.reportingDescription = (!TextUtils.isEmpty(AppParameters.CONSENT_FOR_ERROR_REPORTING))
                ? AppParameters.CONSENT_FOR_ERROR_REPORTING
                : defaultDescription;

        // Like analytics, reporting reads as false when no choice is stored.
        consentViewAdapter.reportingChecked =
                userPrefs.getBoolean(getString(R.string.authorise_reporting_key_name), false);

        consentView.bindAdapterToView(consentViewAdapter);

    }

    @Override
    public void onDestroyView() {

        // Matches the registration in onViewCreated, so the listener does not outlive the view.
        PreferenceManager.getDefaultSharedPreferences(requireContext()).unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroyView();

    }

    @Override
    public void onResume() {

        super.onResume();

        // Logs the screen on first display and when returning from another screen, but not on the
        // resume that follows a rotation.
        if (!rotated) {

            AnalyticsManager.getAnalyticsManagerInstance().addScreen("PARAMETRES_CONSENTEMENT", null, null);

        }

        rotated = false;

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // The orientation is saved so that the recreated fragment can tell a rotation apart from
        // other recreations.
        outState.putInt("ORIENTATION", getResources().getConfiguration().orientation);

    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // For example, saved portrait and now landscape sets rotated to true; a fresh start, or
        // recreation in the same orientation, leaves it false.
        if (savedInstanceState != null
                && savedInstanceState.getInt("ORIENTATION") != getResources().getConfiguration().orientation) {

            rotated = true;

        } else {

            rotated = false;

        }

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // getString needs an attached fragment.
        if(getContext() != null) {

            if (TextUtils.equals(key, getString(R.string.authorise_analytics_key_name))) {

                // A missing key reads as false.
                AppParameters.ANALYTICS_GATHERING_ACTIVATED = (sharedPreferences.getBoolean(key, false));

                AnalyticsManager.getAnalyticsManagerInstance()
                        .setAnalyticsCollectionEnabled(AppParameters.ANALYTICS_GATHERING_ACTIVATED);

                // A change to analytics also re-applies the current reporting flag.
                AnalyticsManager.getAnalyticsManagerInstance()
                        .setCrashlyticEnabled(AppParameters.ERROR_REPORTING_ACTIVATED);

            } else if(TextUtils.equals(key, getString(R.string.authorise_reporting_key_name))) {

                // Only the reporting flag is updated here; analytics is left as it is.
                AppParameters.ERROR_REPORTING_ACTIVATED = (sharedPreferences.getBoolean(key, false));

                AnalyticsManager.getAnalyticsManagerInstance()
                        .setCrashlyticEnabled(AppParameters.ERROR_REPORTING_ACTIVATED);

            }

        }

    }

}
