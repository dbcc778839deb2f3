/*
 * Holds the options the reader was opened with, filled by parseParametersFromBundle from an intent
 * bundle, and turns the stored READER_AD JSON into interstitials registered with the shared
 * InterstitialManager. loadAds must come after the parse, since it reads readerAd set there and
 * does nothing while it is null. Booleans missing from the bundle read as false and missing
 * strings as null.
 */
package com.melvarex.reader;

import android.content.Context;
import android.os.Bundle;

import com.melvarex.actions.ReadIssueAction;
import com.melvarex.reader.ad.InterstitialData;
import com.melvarex.reader.ad.InterstitialManager;
import com.melvarex.viewer.controller.ReaderDataHolder;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the reader was started with, read once from the intent bundle.
 */
public class DocumentParams {

    public boolean isSearchEnabled;
    public boolean documentHasIndexes;
    public boolean hasTableOfContents;
    public boolean reflowAvailable;
    public String issueContentId;
    public String idForPublisher;
    public String issueContentName;
    public String pdfDecryptionKey;
    public String issuePrice;
    public Serializable articleAudioUrls;
    /**
     * Default kept unless the bundle holds exactly "PORTRAIT_ONLY" or "LANDSCAPE_ONLY".
     */
    public ReaderDataHolder.ReaderOrientation readerOrientation = ReaderDataHolder.ReaderOrientation.ALL_AVAILABLE;
    /**
     * Stays STANDARD unless PLAY_MODE matches PREVIEW's toString.
     */
    public ReadIssueAction.IssuePlayMode issuePlayMode = ReadIssueAction.IssuePlayMode.STANDARD;
    private String readerAd;

    public void parseParametersFromBundle(Context context, Bundle bundle) {
        // A null bundle leaves every field at its default, so readerAd stays null and loadAds
        // registers nothing.
        if (bundle == null) {
            return;
        }
        isSearchEnabled = bundle.getBoolean("SEARCH_ENABLED");
        documentHasIndexes = bundle.getBoolean("HAS_INDEXES");
        hasTableOfContents = bundle.getBoolean("HAS_TABLE_OF_CONTENTS");
        reflowAvailable = bundle.getBoolean("HAS_REFLOW");
        issueContentId = bundle.getString("contentId");
        idForPublisher = bundle.getString("ID_FOR_PUBLISHER");
        issueContentName = bundle.getString("contentName");
        pdfDecryptionKey = bundle.getString("PDF_DECRYPTION_KEY");
        issuePrice = bundle.getString("ISSUE_PRICE");
        articleAudioUrls = bundle.getSerializable("audio_urls");
        readerAd = bundle.getString("READER_AD");
        // A reader property: "PORTRAIT_ONLY" or "LANDSCAPE_ONLY"; anything else leaves both.
        String orientation = bundle.getString("readerOrientation");
        if ("PORTRAIT_ONLY".equals(orientation)) {
            readerOrientation = ReaderDataHolder.ReaderOrientation.PORTRAIT_ONLY;
        } else if ("LANDSCAPE_ONLY".equals(orientation)) {
            readerOrientation = ReaderDataHolder.ReaderOrientation.LANDSCAPE_ONLY;
        }
        if (ReadIssueAction.IssuePlayMode.PREVIEW.toString().equals(bundle.getString("PLAY_MODE"))) {
            issuePlayMode = ReadIssueAction.IssuePlayMode.PREVIEW;
        }
    }

    /**
     * READER_AD is {"interstitials":[{"page":3, "id":..., "imageUrl":..., ...}]}, page 1-based.
     * A recreated reader keeps the ads already registered.
     */
    public void loadAds() {
        InterstitialManager interstitialManager = InterstitialManager.getInstance();
        // The loaded flag lives in the shared manager, not here, so a second DocumentParams for
        // the same session also returns early.
        if (readerAd == null || interstitialManager.areInterstitialsLoaded()) {
            return;
        }
        try {
            JSONArray interstitials = new JSONObject(readerAd).optJSONArray("interstitials");
            if (interstitials != null) {
                for (int i = 0; i < interstitials.length(); i++) {
                    JSONObject ad = interstitials.optJSONObject(i);
                    // optInt gives 0 when "page" is missing or not a number, so such entries are
                    // skipped along with page 0 or negative pages; an entry with "page":3 is
                    // registered for page 3.
                    if (ad != null && ad.optInt("page") > 0) {
                        interstitialManager.registerInterstitial(new InterstitialData(ad), ad.optInt("page"));
                    }
                }
            }
        } catch (JSONException e) {
            // A malformed READER_AD is logged and control still reaches the loaded mark below.
            e.printStackTrace();
        }
        // Marked loaded even when nothing was registered or parsing failed, so later calls do not
        // try again.
        interstitialManager.interstitialsLoaded();
    }
}
