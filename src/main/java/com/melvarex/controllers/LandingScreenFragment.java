/*
 * A full-screen dialog that shows a landing web page from AppParameters.LANDING_SCREEN_URL, or an
 * offline message when there is no network. The web view delegate turns links that contain a
 * custom scheme into UI actions: SKIP dismisses the dialog, and any other action goes to
 * UIActionManager. The fragment stays registered on EventBus from onCreate to onDestroy and
 * dismisses itself when content is unlocked, unless the unlock comes from a restoration. Whether
 * the user can cancel it follows LANDING_SCREEN_SKIPPABLE, and "LANDING_PAGE" is logged on resume
 * except right after a rotation.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.actions.UIActionParser;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.AppParameters;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.WebWidgetLayout;
import com.tordarex.grimper.GenericMagDataHolder;
import com.tordarex.grimper.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LandingScreenFragment extends AppCompatDialogFragment {

    /**
     * Set in onViewStateRestored and cleared in onResume, so only the first resume after a
     * rotation skips analytics.
     */
    private boolean rotated = false;
    private WebWidgetLayout webWidgetLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME drops the dialog frame, so the web layout fills the window.
        setStyle(STYLE_NO_FRAME, R.style.FullScreenDialogTheme);
        // Registered for the fragment's whole life, not just its view's, so unlock events still
        // arrive while the view is being recreated.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        webWidgetLayout = (WebWidgetLayout) inflater.inflate(R.layout.landing_screen_layout, container, false);
        webWidgetLayout.setWebViewDelegate(webViewDelegate);
        return webWidgetLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When this is false, back presses and outside touches cannot close the dialog; only SKIP
        // or an unlock event can.
        setCancelable(AppParameters.LANDING_SCREEN_SKIPPABLE);
        // The network is checked only at the moment of the call; nothing reloads the page when the
        // connection comes back.
        loadWebView();
    }
    @Override
    public void onResume() {
        super.onResume();
        if(!rotated){
            AnalyticsManager.getAnalyticsManagerInstance().addScreen("LANDING_PAGE", null, null);
        }
        rotated = false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ORIENTATION", getResources().getConfiguration().orientation);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A null bundle, as on first creation, gives false; onViewStateRestored runs before
        // onResume, so the flag is ready in time.
        rotated = savedInstanceState != null && savedInstanceState.getInt("ORIENTATION") != getResources().getConfiguration().orientation;
    }

    public void loadWebView(){
        // Uses webWidgetLayout, so this must only run after onCreateView.
        if (Utils.isNetworkReachable(GenericMagDataHolder.getSharedInstance())) {
            webWidgetLayout.showWebView();
            webWidgetLayout.loadURL(AppParameters.LANDING_SCREEN_URL);
        } else {
            webWidgetLayout.showOfflineMessage();
        }
    }

    private final WebWidgetLayout.WebViewDelegate webViewDelegate = new WebWidgetLayout.WebViewDelegate() {
        @Override
        public boolean urlLoadingHandled(@NonNull String url) {
            // Any URL without the scheme string returns false, so the web view loads it as usual.
            if (!url.contains("mozzo://")) {
                return false;
            }

            UIAction action = UIActionParser.parseUIAction(url);
            // SKIP closes the dialog and never reaches UIActionManager; the web view does not
            // load the link either.
            if (action.getActionType() == UIAction.UIActionType.SKIP) {
                dismissAllowingStateLoss();
                return true;
            }

            // requireContext throws if the fragment is no longer attached when the link is tapped.
            UIActionManager.performUIAction(requireContext(), action);
            return true;
        }

        @Override
        public void onPageStarted(@NonNull String url) {

        }
    };

    /**
     * Delivered on the main thread, so the dismissal happens on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEventReceived(UnlockContentEvent e) {
        // Unlocks that are replayed during restoration leave the landing screen open.
        if(!e.isUnlockedFromRestoration()){
            dismissAllowingStateLoss();
        }
    }
    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, which closes the registration made in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
