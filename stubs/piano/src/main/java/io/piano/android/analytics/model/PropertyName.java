/*
 * Stand-in for the Piano Analytics SDK (io.piano.android.analytics), which is not served.
 * Only the members com.melvarex.wrapper.PianoAnalyticsWrapper calls; nothing is sent anywhere.
 */
package io.piano.android.analytics.model;

public class PropertyName {
    public static final PropertyName PAGE = new PropertyName("page");
    public static final PropertyName PAGE_CHAPTER1 = new PropertyName("page_chapter1");
    public static final PropertyName PAGE_CHAPTER2 = new PropertyName("page_chapter2");

    private final String key;

    public PropertyName(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PropertyName && key.equals(((PropertyName) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
