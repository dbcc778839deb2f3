/*
 * Tracks how much of each content's timed preview has been used. loadData reads the encrypted
 * "previews" file, keeps its JSON root and rebuilds the in-memory list, taking each entry's
 * initial duration from the matching issue. startPreviewForContentId runs a CountDownTimer that
 * ticks once a second over the remaining seconds and writes the spent time into the Preview on
 * each tick. pausePreview and removePreviewForContentId persist the list by rewriting the whole
 * file asynchronously.
 */
package com.melvarex.helpers;

import android.os.CountDownTimer;
import android.text.TextUtils;

import com.melvarex.model.Preview;
import com.melvarex.utils.GenericFileUtils;
import com.tordarex.grimper.GenericMagDataHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreviewManager {
    public static final String PREVIEWS_LIST = "previewsList";
    public static final String PREVIEWS_FILE_NAME = "previews";

    private static final long UPDATE_PERIOD = 1000;

    private static PreviewManager previewManager;
    /**
     * Only the most recently started timer is kept; pausePreview cancels that one.
     */
    private CountDownTimer countDownTimer;
    private final GenericMagDataHolder genericMagDataHolder;
    private final List<Preview> previewsList;
    /**
     * The whole parsed file, kept so that saving replaces only the previews list and preserves any
     * other keys.
     */
    private JSONObject rootJSONObject;

    private PreviewManager() {
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        previewsList = new ArrayList<>();
        rootJSONObject = new JSONObject();
    }


    public static PreviewManager getPreviewManager() {
        if (previewManager == null) {
            previewManager = new PreviewManager();
        }

        return previewManager;
    }

    //MAIN METHODS

    // Read preview data from the encrypted previews file in internal storage
    //Fill previews list with preview data.
    //Runnable argument is done once the asynchronous code had run
    public void loadData(Runnable doneAction) {
        // Runs asynchronously. doneAction runs after parsing even when the JSON is invalid, in
        // which case the previous list and root stay as they were.
        GenericFileUtils.readEncryptedFileFromInternalStorageAsynchronously(genericMagDataHolder, PREVIEWS_FILE_NAME, input -> {
            final JSONObject previewsObject;
            try {
                previewsObject = new JSONObject(input);
                rootJSONObject = previewsObject;
                fillPreviewsMapFromJSON(previewsObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            doneAction.run();
        });
    }

    private void fillPreviewsMapFromJSON(JSONObject previewsJson) {

        // Cleared before parsing, so a file without the list key, or an entry that fails to parse,
        // leaves the list empty or partly filled.
        if (!previewsList.isEmpty()) {
            previewsList.clear();
        }

        try {
            JSONArray previewsArray = previewsJson.getJSONArray(PREVIEWS_LIST);

            for (int i = 0; i < previewsArray.length(); i++) {
                JSONObject preview = previewsArray.getJSONObject(i);
                Preview previewObject = new Preview();
                previewObject.fillObjectFromJSON(preview);

                // The initial duration always comes from the issue, overriding any value read from
                // the file. getIssueByContentId must find an issue for every stored content id.
                previewObject.initialPreviewDuration = genericMagDataHolder.getIssueByContentId(previewObject.contentId).getPreviewDurationInSeconds();
                previewsList.add(previewObject);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public boolean previewSessionNotStartedYetForContentId(String contentId) {
        int currentIssuePreviewDuration = genericMagDataHolder.getIssueByContentId(contentId).getPreviewDurationInSeconds();
        // A preview duration of 0 means preview is disabled, so the answer is false. Otherwise it
        // is true until some time has been spent.
        if (currentIssuePreviewDuration == 0) {
            //If 0, then preview for this content is disabled
            return false;
        } else {
            Preview preview = getPreviewForContentId(contentId);
            //Otherwise preview availability depends on the spent preview duration
            return preview.spentPreviewDuration <= 0;
        }
    }

    //Method returns array with minutes at the zero index and seconds at the first index;
    public int[] getDurationInMinutesAndSeconds(int duration) {
        // Example: 125 seconds gives {2, 5}. A negative duration gives negative parts, because
        // Java division truncates toward zero.
        final int minutes = duration / 60;
        final int seconds = duration % 60;

        return new int[]{minutes, seconds};
    }

    //PREVIEW MANAGE METHODS
    public Preview getPreviewForContentId(String contentId) {
        // Linear search by content id. When nothing matches, a new Preview that is not in the list
        // is returned, so changes to it are never saved.
        for (Preview preview : previewsList)
            if (TextUtils.equals(preview.contentId, contentId)) {
                return preview;
            }

        return new Preview();
    }

    public void addPreviewForContentId(String contentId, int initialPreviewDuration) {
        Preview preview = new Preview(contentId, initialPreviewDuration);

        // The duplicate check depends on how Preview defines equals.
        if (!previewsList.contains(preview)) {
            previewsList.add(preview);
        }
    }

    public void startPreviewForContentId(String contentId, Runnable onPreviewFinished) {
        final Preview preview = previewManager.getPreviewForContentId(contentId);
        //Remaining preview time in seconds
        final long updateInPeriod = preview.initialPreviewDuration - preview.spentPreviewDuration;

        countDownTimer = new CountDownTimer(updateInPeriod * UPDATE_PERIOD, UPDATE_PERIOD) {
            @Override
            public void onFinish() {
                // Marks the preview fully spent, so previewSessionNotStartedYetForContentId
                // returns false for it afterwards.
                preview.spentPreviewDuration = preview.initialPreviewDuration;
                if (onPreviewFinished != null) {
                    onPreviewFinished.run();
                }
            }

            @Override
            public void onTick(long millisLeft) {
                // Spent time is derived from the time left. With initial 300 and 179,400 ms left,
                // 179,400 / 1000 = 179, so spent becomes 121.
                preview.spentPreviewDuration = preview.initialPreviewDuration - millisLeft / UPDATE_PERIOD;
            }
        }.start();
    }

    public void pausePreview() {
        // Saved before cancelling, so the spent time from the latest tick is persisted.
        previewManager.savePreviewsData();

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    public void removePreviewForContentId(String contentId) {
        for (Iterator<Preview> iterator = previewsList.iterator(); iterator.hasNext(); ) {
            Preview preview = iterator.next();
            if (TextUtils.equals(preview.contentId, contentId)) {
                iterator.remove();
                // Saves only when a match was removed, and break stops after the first match.
                savePreviewsData();
                break;
            }
        }
    }

    //This method will rewrite all preview data in the local file in private app storage
    public void savePreviewsData() {

        //Rewrite file for previews
        GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(genericMagDataHolder, PREVIEWS_FILE_NAME, storePreviewsListToJSONObject().toString(), null);
    }

    //Keeps any other data in the root object and replaces only the previews list
    private JSONObject storePreviewsListToJSONObject() {
        try {
            // Each Preview is serialised in list order. On JSONException this method returns null.
            JSONArray previewsJsonArray = new JSONArray();
            for (Preview preview : previewsList) {
                previewsJsonArray.put(preview.parseToJSON());
            }

            rootJSONObject.put(PREVIEWS_LIST, previewsJsonArray);
            return rootJSONObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
