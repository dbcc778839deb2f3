/*
 * Switches between the login form and the account view, which are two children found by id after
 * inflation. Callers use the getters to fill or wire each child, and showLoginInterface makes
 * exactly one of the two visible. Both getters return null until onFinishInflate has run.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.tordarex.grimper.R;

/**
 * Holds the login form and the account view; only one of them is shown.
 */
public class EditorSubscriptionParentLayout extends FrameLayout {

    private EditorSubscriptionLoginView editorSubscriptionLoginView;
    private EditorSubscriptionLogoutView editorSubscriptionLogoutView;

    public EditorSubscriptionParentLayout(Context context) {
        super(context);
    }

    public EditorSubscriptionParentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        editorSubscriptionLoginView = findViewById(R.id.editor_subscription_login_view);
        editorSubscriptionLogoutView = findViewById(R.id.editor_subscription_logout_view);
    }

    public EditorSubscriptionLoginView getEditorSubscriptionLoginView() {
        return editorSubscriptionLoginView;
    }

    public EditorSubscriptionLogoutView getEditorSubscriptionLogoutView() {
        return editorSubscriptionLogoutView;
    }

    /**
     * true shows the login form and hides the account view, and false does the reverse. GONE
     * removes the hidden child from layout, so it takes no space in the frame.
     */
    public void showLoginInterface(boolean showLogin) {
        editorSubscriptionLoginView.setVisibility(showLogin ? View.VISIBLE : View.GONE);
        editorSubscriptionLogoutView.setVisibility(showLogin ? View.GONE : View.VISIBLE);
    }
}
