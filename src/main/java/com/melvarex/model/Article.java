/*
 * Holds one article's id, title, audio URL and audio duration and maps them to and from a JSON
 * object. Reading requires articleId and treats the other keys as optional, falling back to the
 * current field values. Writing always emits articleId and audioTime and leaves out a null title
 * or URL.
 */
package com.melvarex.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An article of an issue that has an audio version.
 */
public class Article implements JSONParcelable {
    private static final String ARTICLE_ID = "articleId";
    private static final String TITLE = "title";
    private static final String AUDIO_URL = "audioUrl";
    private static final String AUDIO_TIME = "audioTime";

    private String articleId;
    private String articleTitle;
    private String audioURL;
    /**
     * Duration in milliseconds.
     */
    private long audioTime;

    public Article() { }

    public String getArticleId() {
        return articleId;
    }

    public String getArticleTitle() {
        return articleTitle;
    }

    public String getAudioURL() {
        return audioURL;
    }

    public long getAudioTime() {
        return audioTime;
    }

    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
        // getString throws JSONException when articleId is missing or null, and because this runs
        // first, the article is then left untouched.
        articleId = jsonObject.getString(ARTICLE_ID);
        articleTitle = ModelJSONUtils.optString(jsonObject, TITLE, articleTitle);
        audioURL = ModelJSONUtils.optString(jsonObject, AUDIO_URL, audioURL);
        audioTime = jsonObject.optLong(AUDIO_TIME, audioTime);
    }

    @Override
    public JSONObject parseToJSON() {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(ARTICLE_ID, articleId);
            ModelJSONUtils.putStringIfNotNull(jsonObject, TITLE, articleTitle);
            ModelJSONUtils.putStringIfNotNull(jsonObject, AUDIO_URL, audioURL);
            // audioTime is always written, so an article with no duration is read back as 0 ms.
            jsonObject.put(AUDIO_TIME, audioTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
