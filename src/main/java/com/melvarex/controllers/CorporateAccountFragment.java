/*
 * Signs the user in to a corporate account by posting login and password to a web service, and
 * signs out again. onViewCreated binds the views, shows or hides the title, description and
 * forgotten-password link from AppParameters, then updateInterface picks the sign-in form or the
 * signed-in panel from the account SecureDataHandler holds. A sign-in runs signIn, then
 * requestSignIn, then either chooseProfile, which repeats the request with a chosen profile, or
 * onSignedIn, which stores and saves the account and posts UnlockContentEvent. Replies can arrive
 * after the fragment is detached, so chooseProfile, onSignInFailed and the screen updates in
 * onSignedIn check isAdded first.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.melvarex.model.CorporateData;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;
import com.tordarex.grimper.R;

import java.util.HashMap;
import java.util.Map;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sign-in to a corporate (kiosk) account with login and password, and sign-out. The account
 * token is then sent on data calls.
 */
public class CorporateAccountFragment extends Fragment {

    /**
     * View references set in onViewCreated; updateInterface, setLoading and onSignedIn read them,
     * so those methods may run only once the view exists.
     */
    private EditText loginEditText;
    private EditText passwordEditText;
    private Button loginButton;
    private ProgressBar loader;
    private View signInLayout;
    private View signedInLayout;
    private TextView signedInTextView;

    /**
     * WebserviceProxy holds its callback weakly, so the running one is kept here.
     */
    private WebserviceProxy.WebserviceProxyCallback pendingLoginCallback;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.corporate_account_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView titleTextView = view.findViewById(R.id.corporate_title_text_view);
        TextView descriptionTextView = view.findViewById(R.id.corporate_description_text_view);
        TextView forgottenPasswordTextView = view.findViewById(R.id.corporate_forgotten_password_text_view);
        loginEditText = view.findViewById(R.id.corporate_login_edit_text);
        passwordEditText = view.findViewById(R.id.corporate_password_edit_text);
        loginButton = view.findViewById(R.id.corporate_login_button);
        loader = view.findViewById(R.id.corporate_loader);
        signInLayout = view.findViewById(R.id.corporate_sign_in_layout);
        signedInLayout = view.findViewById(R.id.corporate_signed_in_layout);
        signedInTextView = view.findViewById(R.id.corporate_signed_in_text_view);

        titleTextView.setText(AppParameters.CORPORATE_SIGN_IN_PAGE_TITLE);
        titleTextView.setVisibility(Utils.isEmptyString(AppParameters.CORPORATE_SIGN_IN_PAGE_TITLE) ? View.GONE : View.VISIBLE);
        descriptionTextView.setText(AppParameters.CORPORATE_SIGN_IN_PAGE_DESCRIPTION);
        descriptionTextView.setVisibility(Utils.isEmptyString(AppParameters.CORPORATE_SIGN_IN_PAGE_DESCRIPTION) ? View.GONE : View.VISIBLE);
        forgottenPasswordTextView.setVisibility(Utils.isEmptyString(AppParameters.CORPORATE_PASSWORD_CHANGE_URL) ? View.GONE : View.VISIBLE);
        forgottenPasswordTextView.setOnClickListener(v -> Utils.openWebPageInBrowser(requireContext(), AppParameters.CORPORATE_PASSWORD_CHANGE_URL));

        // The login is trimmed of surrounding spaces but the password is sent exactly as typed, so
        // leading or trailing spaces in a password still count.
        loginButton.setOnClickListener(v -> signIn(loginEditText.getText().toString().trim(), passwordEditText.getText().toString()));
        view.findViewById(R.id.corporate_logout_button).setOnClickListener(v -> signOut());

        // The first state comes from the stored account, so a user who is already signed in sees
        // the signed-in panel straight away.
        updateInterface();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The analytics screen is recorded on every resume, not only on the first display.
        AnalyticsManager.getAnalyticsManagerInstance().addScreen("CONNEXION_CORPORATE", null, null);
    }

    private void updateInterface() {
        // The account is tested with isNil, not against null; when nobody is signed in the form is
        // shown and the signed-in panel is hidden.
        CorporateData.CorporateAccount account = SecureDataHandler.getSecureDataHandler().getCorporateData().getSignedInCorporateAccount();
        boolean signedIn = !account.isNil();
        signInLayout.setVisibility(signedIn ? View.GONE : View.VISIBLE);
        signedInLayout.setVisibility(signedIn ? View.VISIBLE : View.GONE);
        // The signed-in text is filled even when signed out, but its panel is hidden then.
        signedInTextView.setText(getString(R.string.corporate_signed_in_as, account.getCorporateLogin()));
        // Ending with setLoading(false) brings the button back after a successful sign-in or a
        // sign-out.
        setLoading(false);
    }

    /**
     * Hiding the button while the loader shows keeps a second tap from starting another request
     * while one is running.
     */
    private void setLoading(boolean loading) {
        loader.setVisibility(loading ? View.VISIBLE : View.GONE);
        loginButton.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    private void signIn(String login, String password) {
        // An empty login or password, or an unset sign-in URL, fails at once with the generic
        // failure toast, and no request or loader is started.
        if (Utils.isEmptyString(login) || Utils.isEmptyString(password) || Utils.isEmptyString(AppParameters.LOGIN_TO_CORPORATE_URL)) {
            showMessage(getString(R.string.corporate_login_failed));
            return;
        }
        // The loader stays on until a callback ends it: onSignInFailed and updateInterface clear
        // it, and cancelling the profile dialog clears it too.
        setLoading(true);
        requestSignIn(AppParameters.LOGIN_TO_CORPORATE_URL, login, password, null);
    }

    /**
     * The profile is sent only to LOGIN_TO_CORPORATE_BY_PROFILE_URL, once the user chose one.
     */
    private void requestSignIn(String url, String login, String password, String profile) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put(GenericConst.LOGIN, login);
        parameters.put(GenericConst.PASSWORD, password);
        // The profile is null on the first request, so the key is left out of that request.
        if (profile != null) {
            parameters.put(GenericConst.CORPORATE_PROFILE, profile);
        }

        // Each of the four callbacks clears this field first, which drops the strong reference
        // once the request has ended in any way.
        pendingLoginCallback = new WebserviceProxy.WebserviceProxyCallback() {
            @Override
            public void onJSONObjectReturned(WebserviceProxy.WebserviceResult data) {
                pendingLoginCallback = null;
                // A reply with no JSON body counts as an empty object, so it falls through to
                // onSignedIn with an empty token, profile and message.
                JSONObject dataObject = data.responseJsonObject == null ? new JSONObject() : data.responseJsonObject;
                JSONArray profiles = dataObject.optJSONArray(GenericConst.PROFILES);
                // A non-empty profiles array means a profile must be chosen first; a missing or
                // empty array is treated as a finished sign-in.
                if (profiles != null && profiles.length() > 0) {
                    chooseProfile(login, password, profiles);
                } else {
                    onSignedIn(login, password, dataObject);
                }
            }

            @Override
            public void onServiceError(WebserviceProxy.WebserviceResult result) {
                pendingLoginCallback = null;
                // The server's ERROR_MESSAGE is shown when present; when it is missing or empty,
                // optString gives "" and the generic failure text is used instead.
                String message = result.responseJsonObject == null ? null : result.responseJsonObject.optString(GenericConst.ERROR_MESSAGE);
                onSignInFailed(Utils.isEmptyString(message) ? getString(R.string.corporate_login_failed) : message);
            }

            @Override
            public void onNetworkError(WebserviceProxy.WebserviceResult result) {
                pendingLoginCallback = null;
                // A network error and a blocked request both show the same no-network message.
                onSignInFailed(getString(R.string.error_no_network));
            }

            @Override
            public void onRequestBlocked() {
                pendingLoginCallback = null;
                onSignInFailed(getString(R.string.error_no_network));
            }
        };

        new WebserviceProxy.WebserviceProxyBuilder(requireContext(), url)
                .withParameters(parameters)
                .responseCallback(pendingLoginCallback)
                .build()
                .callWebservice();
    }

    /**
     * An account with several profiles signs in again with the profile the user picks.
     */
    private void chooseProfile(String login, String password, JSONArray profiles) {
        // The reply may come after the fragment was removed; then no dialog is built.
        if (!isAdded()) {
            return;
        }
        // Each array entry is read with optString, so an entry that is not a string is shown as
        // its text form.
        String[] profileNames = new String[profiles.length()];
        for (int i = 0; i < profileNames.length; i++) {
            profileNames[i] = profiles.optString(i);
        }
        // Picking an entry sends a second request to the by-profile URL with the same credentials
        // and the chosen name, and the loader stays on meanwhile. Only a cancel hides the loader.
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.corporate_choose_profile)
                .setItems(profileNames, (dialog, which) -> requestSignIn(AppParameters.LOGIN_TO_CORPORATE_BY_PROFILE_URL, login, password, profileNames[which]))
                .setOnCancelListener(dialog -> setLoading(false))
                .show();
    }

    /**
     * Data: {kioskUserToken, profile, message}.
     */
    private void onSignedIn(String login, String password, JSONObject dataObject) {
        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
        CorporateData.CorporateAccount account = new CorporateData.CorporateAccount();
        account.setCorporateCredentials(login, password);
        // The token is taken from KIOSK_USER_TOKEN, then from TOKEN when that key is missing, and
        // is "" when both are missing.
        account.setCorporateToken(dataObject.optString(GenericConst.KIOSK_USER_TOKEN, dataObject.optString(GenericConst.TOKEN)));
        account.setCorporateProfile(dataObject.optString(GenericConst.CORPORATE_PROFILE));
        // The account is stored and saved before the event is posted, so subscribers of
        // UnlockContentEvent already find the new account.
        secureDataHandler.getCorporateData().signInCorporateAccount(account);
        secureDataHandler.saveData();

        // The event and the storage above happen even if the fragment is no longer added; only the
        // screen updates below need it.
        EventBus.getDefault().post(new UnlockContentEvent(false));
        if (isAdded()) {
            showMessage(dataObject.optString(GenericConst.MESSAGE));
            // Only the password field is cleared; the login stays filled in.
            passwordEditText.setText("");
            updateInterface();
        }
    }

    private void onSignInFailed(String message) {
        if (isAdded()) {
            setLoading(false);
            showMessage(message);
        }
    }

    private void signOut() {
        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
        // Saving and the event happen only when signOutAllCorporateAccounts returns true; the
        // interface is refreshed either way.
        if (secureDataHandler.getCorporateData().signOutAllCorporateAccounts()) {
            secureDataHandler.saveData();
            EventBus.getDefault().post(new UnlockContentEvent(false));
        }
        updateInterface();
    }

    private void showMessage(String message) {
        // An empty message gives no toast, for example when a successful reply has no MESSAGE.
        if (!Utils.isEmptyString(message)) {
            Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
        }
    }
}
