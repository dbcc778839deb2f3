/*
 * Shows the editor login form and reports each user action to one callback. fillViewWithData sets
 * the texts and which optional actions appear, and resets the form to its idle state. During a
 * login request the owner swaps the login button for the loader with setLoginButtonTextViewVisible
 * and setLoaderVisible, and swaps back when it ends. Every view is looked up in onFinishInflate,
 * so no method works before inflation has finished.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvarex.utils.Utils;
import com.tordarex.grimper.R;

/**
 * Login form of the editor account: login, password, and the optional web login, forgotten
 * password and create account actions.
 */
public class EditorSubscriptionLoginView extends LinearLayout {

    private TextView titleTextView;
    private TextView descriptionTextView;
    private EditText loginEditText;
    private EditText passwordEditText;
    private TextView loginButtonTextView;
    private ProgressBar loader;
    private TextView openWebLoginTextView;
    private TextView forgottenPasswordTextView;
    private Button createAccountButton;

    /**
     * Read on each click, so it can be set at any time; while it is null every button does
     * nothing. Unlike the search views, it is held strongly.
     */
    private EditorSubscriptionLoginViewCallback editorSubscriptionLoginViewCallback;

    public EditorSubscriptionLoginView(Context context) {
        super(context);
    }

    public EditorSubscriptionLoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleTextView = findViewById(R.id.editor_login_title_text_view);
        descriptionTextView = findViewById(R.id.editor_login_description_text_view);
        loginEditText = findViewById(R.id.editor_login_edit_text);
        passwordEditText = findViewById(R.id.editor_password_edit_text);
        loginButtonTextView = findViewById(R.id.editor_login_button_text_view);
        loader = findViewById(R.id.editor_login_loader);
        openWebLoginTextView = findViewById(R.id.editor_open_web_login_text_view);
        forgottenPasswordTextView = findViewById(R.id.editor_forgotten_password_text_view);
        createAccountButton = findViewById(R.id.editor_create_account_button);

        loginButtonTextView.setOnClickListener(v -> {
            if (editorSubscriptionLoginViewCallback != null) {
                // The login is trimmed of surrounding whitespace, but the password is passed
                // untouched, so any spaces typed in it reach the callback.
                editorSubscriptionLoginViewCallback.onLoginAction(loginEditText.getText().toString().trim(), passwordEditText.getText().toString());
            }
        });
        openWebLoginTextView.setOnClickListener(v -> {
            if (editorSubscriptionLoginViewCallback != null) {
                editorSubscriptionLoginViewCallback.onWebLoginButtonClicked();
            }
        });
        forgottenPasswordTextView.setOnClickListener(v -> {
            if (editorSubscriptionLoginViewCallback != null) {
                editorSubscriptionLoginViewCallback.onForgottenPasswordLinkClicked();
            }
        });
        createAccountButton.setOnClickListener(v -> {
            if (editorSubscriptionLoginViewCallback != null) {
                editorSubscriptionLoginViewCallback.onCreateAccountButtonClicked();
            }
        });
    }

    public void setEditorSubscriptionLoginViewCallback(EditorSubscriptionLoginViewCallback editorSubscriptionLoginViewCallback) {
        this.editorSubscriptionLoginViewCallback = editorSubscriptionLoginViewCallback;
    }

    /**
     * Also resets the loader and the login button, which a former login may have left hidden.
     */
    public void fillViewWithData(EditorSubscriptionLoginViewAdapter adapter) {
        setTextOrHide(titleTextView, adapter.title);
        setTextOrHide(descriptionTextView, adapter.description);
        // The web login action appears only when a button title is given, so its visibility
        // follows the text; setOpenWebLoginTextViewVisible can change it afterwards.
        setTextOrHide(openWebLoginTextView, adapter.openWebLoginButtonTitle);
        // The password is cleared, while the login field keeps what was typed.
        passwordEditText.setText("");
        // Resets what a former login left behind: loader hidden, login button shown.
        setLoaderVisible(false);
        setLoginButtonTextViewVisible(true);
        setForgottenPasswordLinkVisible(adapter.isForgottenPasswordLinkVisible);
        setCreateAnAccountButtonVisible(adapter.isCreateAccountButtonVisible);
    }

    private static void setTextOrHide(TextView textView, String text) {
        textView.setText(text);
        // When Utils.isEmptyString reports the text empty, the view is removed from the layout
        // with GONE instead of leaving an empty gap.
        textView.setVisibility(Utils.isEmptyString(text) ? View.GONE : View.VISIBLE);
    }

    public void setLoaderVisible(boolean visible) {
        loader.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setLoginButtonTextViewVisible(boolean visible) {
        loginButtonTextView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setOpenWebLoginTextViewVisible(boolean visible) {
        openWebLoginTextView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setForgottenPasswordLinkVisible(boolean visible) {
        forgottenPasswordTextView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setCreateAnAccountButtonVisible(boolean visible) {
        createAccountButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static class EditorSubscriptionLoginViewAdapter {
        public String title;
        public String description;
        public String openWebLoginButtonTitle;
        /**
         * Only these two flags control optional actions directly; the web login link depends on
         * openWebLoginButtonTitle instead.
         */
        public boolean isForgottenPasswordLinkVisible;
        public boolean isCreateAccountButtonVisible;
    }

    public interface EditorSubscriptionLoginViewCallback {
        /**
         * Receives the trimmed login and the raw password.
         */
        void onLoginAction(String login, String password);

        void onWebLoginButtonClicked();

        void onForgottenPasswordLinkClicked();

        void onCreateAccountButtonClicked();
    }
}
