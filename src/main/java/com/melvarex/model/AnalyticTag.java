package com.melvarex.model;

import android.os.Bundle;

import java.text.Normalizer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One analytics event: a name and its string parameters. Names and keys are reduced to what
 * Firebase accepts (letters, digits and '_', at most 40 characters, accents dropped).
 */
public class AnalyticTag {
    private static final int MAX_NAME_LENGTH = 40;

    private final String tagName;
    private final Map<String, String> parameters = new LinkedHashMap<>();

    private AnalyticTag(String tagName) {
        this.tagName = tagName;
    }

    public static AnalyticTag newInstance(String tagName) {
        return new AnalyticTag(tagName);
    }

    /**
     * A null value is kept and sent as null.
     */
    public void addParameter(String key, String value) {
        parameters.put(key, value);
    }

    public String getTagName() {
        return normalize(tagName);
    }

    public Bundle getTagParametersBundle() {
        final Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : parameters.entrySet())
            bundle.putString(normalize(entry.getKey()), entry.getValue());
        return bundle;
    }

    private static String normalize(String name) {
        if (name == null)
            return "";
        String normalized = Normalizer.normalize(name, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .replaceAll("[^A-Za-z0-9_]", "_");
        if (normalized.length() > MAX_NAME_LENGTH)
            normalized = normalized.substring(0, MAX_NAME_LENGTH);
        return normalized;
    }
}
