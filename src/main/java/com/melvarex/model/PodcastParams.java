/*
 * Carries the data for one podcast playback. Callers get an instance only through newBuilder,
 * chain the setters and call build; after that, only the audio speed can change. The builder
 * writes into a single instance, so build returns that same object each time and later setter
 * calls still change it.
 */
package com.melvarex.model;

/**
 * What the podcast player needs to play one audio item. Unset fields stay null; the speed
 * starts at NORMAL.
 */
public class PodcastParams {

    public enum AudioSpeed {
        NORMAL,
        MEDIUM,
        FAST;

        /**
         * NORMAL, MEDIUM, FAST, then NORMAL again.
         */
        public AudioSpeed next() {
            // Wraps by ordinal: FAST is 2, and (2 + 1) % 3 gives 0, which is NORMAL.
            return values()[(ordinal() + 1) % values().length];
        }
    }

    private String id;
    private String title;
    private String subtitle;
    private String audioURL;
    private String imageUrl;
    private AudioSpeed audioSpeed = AudioSpeed.NORMAL;

    /**
     * Private, so instances come only from the Builder.
     */
    private PodcastParams() { }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getAudioURL() {
        return audioURL;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public AudioSpeed getAudioSpeed() {
        return audioSpeed;
    }

    /**
     * Null keeps the current speed.
     */
    public void setAudioSpeed(AudioSpeed audioSpeed) {
        // Ignoring null keeps audioSpeed non-null, so getAudioSpeed never returns null.
        if (audioSpeed != null)
            this.audioSpeed = audioSpeed;
    }

    public static class Builder {
        /**
         * Created once per Builder; every setter writes into it directly.
         */
        private final PodcastParams podcastParams = new PodcastParams();

        private Builder() { }

        public Builder setId(String id) {
            podcastParams.id = id;
            return this;
        }

        public Builder setTitle(String title) {
            podcastParams.title = title;
            return this;
        }

        public Builder setSubtitle(String subtitle) {
            podcastParams.subtitle = subtitle;
            return this;
        }

        public Builder setAudioURL(String audioURL) {
            podcastParams.audioURL = audioURL;
            return this;
        }

        public Builder setImageUrl(String imageUrl) {
            podcastParams.imageUrl = imageUrl;
            return this;
        }

        public PodcastParams build() {
            return podcastParams;
        }
    }
}
