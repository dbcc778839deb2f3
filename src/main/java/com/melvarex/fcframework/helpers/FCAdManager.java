package com.melvarex.fcframework.helpers;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.melvarex.events.DisplayInterstitialEvent;
import com.melvarex.fcframework.R;
import com.melvarex.fcframework.model.FCAdType;
import com.melvarex.fcframework.views.InterstitialView;
import com.melvarex.model.AppParameters;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Process-wide entry point of the FC ad framework. It fetches the interstitial FCAD_INTERSTITIAL_ID
 * from FCAD_SERVER_URL ({"name", "portraitImageUrl", "landscapeImageUrl"}), downloads its images,
 * announces it with a DisplayInterstitialEvent and shows it as an InterstitialView laid over the
 * activity's content.
 */
public class FCAdManager implements WebserviceProxy.WebserviceProxyCallback {
    private static FCAdManager instance;

    private final Context context;

    /**
     * Image files of the ready interstitial, or null when none is ready.
     */
    private InterstitialView.InterstitialViewAdapter readyInterstitial;

    private FCAdManager(Context context) {
        this.context = context;
    }

    public static synchronized FCAdManager getInstance(Context context) {
        if (instance == null) {
            instance = new FCAdManager(context.getApplicationContext());
        }
        return instance;
    }

    public void loadInterstitial() {
        if (Utils.isEmptyString(AppParameters.FCAD_SERVER_URL) || Utils.isEmptyString(AppParameters.FCAD_INTERSTITIAL_ID)) {
            return;
        }
        Map<String, String> parameters = new HashMap<>();
        parameters.put("interstitialId", AppParameters.FCAD_INTERSTITIAL_ID);
        new WebserviceProxy.WebserviceProxyBuilder(context, AppParameters.FCAD_SERVER_URL)
                .withParameters(parameters)
                .responseCallback(this)
                .build()
                .callWebservice();
    }

    @Override
    public void onJSONObjectReturned(WebserviceProxy.WebserviceResult data) {
        JSONObject interstitial = data.responseJsonObject;
        String name = interstitial.optString("name");
        String portraitImageUrl = interstitial.optString("portraitImageUrl");
        String landscapeImageUrl = interstitial.optString("landscapeImageUrl");
        if (Utils.isEmptyString(portraitImageUrl) || Utils.isEmptyString(landscapeImageUrl)) {
            return;
        }
        Utils.executeTask(() -> {
            try {
                InterstitialView.InterstitialViewAdapter adapter = new InterstitialView.InterstitialViewAdapter();
                adapter.portraitFilePath = Glide.with(context).downloadOnly().load(portraitImageUrl).submit().get().getPath();
                adapter.landscapeFilePath = Glide.with(context).downloadOnly().load(landscapeImageUrl).submit().get().getPath();
                readyInterstitial = adapter;
                EventBus.getDefault().post(new DisplayInterstitialEvent(FCAdType.INTERSTITIAL, name));
            } catch (ExecutionException e) {
                // images unreachable: no interstitial
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    @Override
    public void onServiceError(WebserviceProxy.WebserviceResult result) {
    }

    @Override
    public void onNetworkError(WebserviceProxy.WebserviceResult result) {
    }

    @Override
    public void onRequestBlocked() {
    }

    /**
     * Adds the interstitial over the activity's content. The close button removes it; a tap on the
     * ad removes it and runs onAdSelected. Does nothing when no interstitial is ready.
     */
    public void displayInterstitial(Activity activity, Runnable onAdSelected) {
        if (readyInterstitial == null || activity == null || activity.isFinishing()) {
            return;
        }

        ViewGroup contentView = activity.findViewById(android.R.id.content);
        InterstitialView interstitialView = (InterstitialView) LayoutInflater.from(activity)
                .inflate(R.layout.fc_interstitial_view, contentView, false);
        InterstitialView.InterstitialViewCallback callback = new InterstitialView.InterstitialViewCallback() {
            @Override
            public void onCloseButtonClicked() {
                contentView.removeView(interstitialView);
            }

            @Override
            public void onBackgroundClicked() {
                contentView.removeView(interstitialView);
                if (onAdSelected != null) {
                    onAdSelected.run();
                }
            }
        };
        // The view holds its callback weakly, so the view keeps it alive through its tag.
        interstitialView.setTag(callback);
        interstitialView.setInterstitialViewCallback(callback);
        contentView.addView(interstitialView);
        interstitialView.fillViewWithData(readyInterstitial);
    }
}
