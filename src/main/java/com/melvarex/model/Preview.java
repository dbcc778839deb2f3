/*
 * Tracks a content preview: the content id, the preview time it started with and the time already
 * spent. Only contentId and spentPreviewDuration go to and from JSON, so initialPreviewDuration
 * stays 0 after fillObjectFromJSON on a default-constructed object. Equality uses contentId alone,
 * and an empty contentId marks the null object.
 */
package com.melvarex.model;

import android.text.TextUtils;

import com.melvarex.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Preview implements JSONParcelable, NullObject {
    private static final String CONTENT_ID = "contentId";
    private static final String SPENT_PREVIEW_DURATION = "spentPreviewDuration";

    public String contentId;
    public long initialPreviewDuration;
    public long spentPreviewDuration;

    public Preview() { }

    public Preview(String contentId, long initialPreviewDuration) {
        this.contentId = contentId;
        this.initialPreviewDuration = initialPreviewDuration;
    }

    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) {
        try {
            // contentId is assigned before the duration is read. If "spentPreviewDuration" is
            // missing, the exception is only printed: the id is updated and the duration keeps its
            // previous value.
            contentId = jsonObject.getString(CONTENT_ID);
            spentPreviewDuration = jsonObject.getLong(SPENT_PREVIEW_DURATION);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject parseToJSON() {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(CONTENT_ID, contentId);
            jsonObject.put(SPENT_PREVIEW_DURATION, spentPreviewDuration);
        } catch (JSONException e) {
            e.printStackTrace();
            // Callers get null instead of a partial object when a put fails.
            return null;
        }

        return jsonObject;
    }

    @Override
    public boolean equals(final Object obj) {
        if (getClass() != obj.getClass())
            return false;

        final Preview other = (Preview) obj;
        return TextUtils.equals(other.contentId, contentId);
    }

    @Override
    public boolean isNil() {
        // The null-object check rests on contentId alone, whatever the durations hold.
        return Utils.isEmptyString(contentId);
    }
}
