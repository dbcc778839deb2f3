/*
 * Null-tolerant read and write helpers for the model classes' fillObjectFromJSON and parseToJSON.
 * Each reader passes its current field value as the fallback and keeps it when the key is absent;
 * writers skip null strings and NO_COLOR.
 */
package com.melvarex.model;

import android.graphics.Color;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * JSON helpers shared by the model classes. A missing or null key keeps the given fallback.
 */
final class ModelJSONUtils {
    static final int NO_COLOR = -1;

    private ModelJSONUtils() { }

    static String optString(JSONObject jsonObject, String key, String fallback) {
        // has alone would accept an explicit JSON null, so isNull catches that case too.
        // Non-string values such as 5 come back as "5".
        if (!jsonObject.has(key) || jsonObject.isNull(key))
            return fallback;
        return jsonObject.optString(key, fallback);
    }

    static List<String> optStringList(JSONObject jsonObject, String key, List<String> fallback) {
        // A missing key or a non-array value gives the fallback. JSON null elements are skipped,
        // so ["a", null] gives ["a"].
        final JSONArray jsonArray = jsonObject.optJSONArray(key);
        if (jsonArray == null)
            return fallback;

        final List<String> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++)
            if (!jsonArray.isNull(i))
                list.add(jsonArray.optString(i));
        return list;
    }

    static List<Integer> optIntegerList(JSONObject jsonObject, String key, List<Integer> fallback) {
        final JSONArray jsonArray = jsonObject.optJSONArray(key);
        if (jsonArray == null)
            return fallback;

        final List<Integer> list = new ArrayList<>();
        // optInt turns a null or non-numeric element into 0, so [1, "x"] gives [1, 0].
        for (int i = 0; i < jsonArray.length(); i++)
            list.add(jsonArray.optInt(i));
        return list;
    }

    static JSONArray toJSONArray(Collection<?> collection) {
        final JSONArray jsonArray = new JSONArray();
        for (Object value : collection)
            jsonArray.put(value);
        return jsonArray;
    }

    static void putStringIfNotNull(JSONObject jsonObject, String key, String value) throws JSONException {
        if (value != null)
            jsonObject.put(key, value);
    }

    /**
     * "#RRGGBB" or "#AARRGGBB" to an ARGB int; absent or malformed gives NO_COLOR.
     */
    static int optColor(JSONObject jsonObject, String key, int fallback) {
        final String value = optString(jsonObject, key, null);
        if (value == null)
            return fallback;
        // An empty string clears the colour to NO_COLOR instead of keeping the fallback.
        // Color.parseColor also accepts some colour names and throws on anything else.
        if (TextUtils.isEmpty(value))
            return NO_COLOR;
        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            return NO_COLOR;
        }
    }

    static void putColor(JSONObject jsonObject, String key, int color) throws JSONException {
        if (color != NO_COLOR)
            jsonObject.put(key, String.format(Locale.US, "#%08X", color));
    }
}
