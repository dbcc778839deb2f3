/*
 * Sends analytics tags for one opened document: time read per page and the use of reader options,
 * each tag carrying the document's name, publisher code and content id. newInstance stores a
 * static instance that getReaderEventsManager returns; when none is stored, an inactive one is
 * made whose newTag returns null, so every tag method then sends nothing. Page timing goes in two
 * steps: startCountingTimeForPages records start times, tagMovedOffPages sends the durations and
 * clears them.
 */
package com.melvarex.reader;

import android.os.SystemClock;

import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.AnalyticTag;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Analytics of the reader: time spent on each page and use of the reader options. One instance
 * per opened document.
 */
public class ReaderEventsManager {

    /**
     * Replaced by newInstance and cleared by destroyEventsManager only when it is still the
     * destroyed instance.
     */
    private static ReaderEventsManager readerEventsManager;

    private final String contentName;
    private final String contentId;
    private final String idForPublisher;
    /**
     * False only for the fallback instance from getReaderEventsManager; newTag checks it before
     * building any tag.
     */
    private final boolean isActive;
    /**
     * Real page index to the time its counting started.
     */
    private final Map<Integer, Long> pageStartTimes = new HashMap<>();

    private ReaderEventsManager(String contentName, String contentId, String idForPublisher, boolean isActive) {
        this.contentName = contentName;
        this.contentId = contentId;
        this.idForPublisher = idForPublisher;
        this.isActive = isActive;
    }

    public static ReaderEventsManager newInstance(String contentName, String contentId, String idForPublisher) {
        // The previous instance is dropped without tagging or clearing its counted pages.
        readerEventsManager = new ReaderEventsManager(contentName, contentId, idForPublisher, true);
        return readerEventsManager;
    }

    /**
     * Never null: once the document is closed, an instance that sends nothing is returned.
     */
    public static ReaderEventsManager getReaderEventsManager() {
        if (readerEventsManager == null) {
            // This inactive instance stays the shared one until newInstance replaces it or it is
            // destroyed.
            readerEventsManager = new ReaderEventsManager(null, null, null, false);
        }
        return readerEventsManager;
    }

    public void startCountingTimeForPages(List<Integer> realPageIndexes) {
        // elapsedRealtime is monotonic since boot, so changes of the wall clock do not distort
        // durations.
        long now = SystemClock.elapsedRealtime();
        for (Integer pageIndex : realPageIndexes) {
            // Null and negative indexes are skipped, and a page already being counted keeps its
            // first start time, so calling this again for pages still on screen does not restart
            // their timing.
            if (pageIndex != null && pageIndex > -1 && !pageStartTimes.containsKey(pageIndex)) {
                pageStartTimes.put(pageIndex, now);
            }
        }
    }

    /**
     * Sends one "page_lue" tag per counted page with the seconds spent on it, then stops counting.
     */
    public void tagMovedOffPages() {
        long now = SystemClock.elapsedRealtime();
        // Runs even on an inactive instance; nothing is sent there, but the map is still cleared
        // below.
        for (Map.Entry<Integer, Long> entry : pageStartTimes.entrySet()) {
            AnalyticTag tag = newTag("page_lue");
            if (tag != null) {
                // Keys are 0-based, the tag is 1-based: index 4 started at 12500 ms and ended at
                // 20900 ms gives page "5" and durée "8", since integer division drops the partial
                // second.
                tag.addParameter("page", String.valueOf(entry.getKey() + 1));
                tag.addParameter("durée", String.valueOf((now - entry.getValue()) / 1000));
                send(tag);
            }
        }
        pageStartTimes.clear();
    }

    public void tagPreviousPageButtonClicked(int pageIndex) {
        AnalyticTag tag = newTag("bouton_page_précédente");
        if (tag != null) {
            tag.addParameter("page", String.valueOf(pageIndex + 1));
            send(tag);
        }
    }

    public void tagNightModeOption(boolean isActivated) {
        tagOption("option_mode_nuit", isActivated);
    }

    public void tagTwinViewOption(boolean isActivated) {
        tagOption("option_vignette", isActivated);
    }

    public void tagReaderInLandscape(boolean isLandscape) {
        tagOption("lecteur_paysage", isLandscape);
    }

    public void tagSinglePageOption(boolean isActivated) {
        tagOption("option_page_simple", isActivated);
    }

    public void interstitialDisplayed(String name) {
        AnalyticTag tag = newTag("interstitiel_lecteur_affiché");
        if (tag != null) {
            tag.addParameter("nom_interstitiel", name);
            send(tag);
        }
    }

    public void interstitialClicked(String name) {
        AnalyticTag tag = newTag("interstitiel_lecteur_cliqué");
        if (tag != null) {
            tag.addParameter("nom_interstitiel", name);
            send(tag);
        }
    }

    /**
     * Drops the pages being counted without tagging them.
     */
    public void clear() {
        pageStartTimes.clear();
    }

    public void destroyEventsManager() {
        pageStartTimes.clear();
        // Comparing with this keeps a newer instance from newInstance alive when an older one is
        // destroyed late.
        if (readerEventsManager == this) {
            readerEventsManager = null;
        }
    }

    private void tagOption(String tagName, boolean isActivated) {
        AnalyticTag tag = newTag(tagName);
        if (tag != null) {
            tag.addParameter("activé", isActivated ? "oui" : "non");
            send(tag);
        }
    }

    private AnalyticTag newTag(String tagName) {
        // Every caller checks for null, which is how the inactive instance sends nothing.
        if (!isActive) {
            return null;
        }
        AnalyticTag tag = AnalyticTag.newInstance(tagName);
        tag.addParameter("nom", contentName);
        tag.addParameter("code", idForPublisher);
        tag.addParameter("contentId", contentId);
        return tag;
    }

    private void send(AnalyticTag tag) {
        AnalyticsManager.getAnalyticsManagerInstance().sendTag(tag);
    }
}
