/*
 * Event carrying one podcast playback state, fixed at construction, for subscribers to react to.
 */
package com.melvarex.events;

public class PodcastEvent {

    public enum PodcastState {
        LOADING, STARTED, RUNNING, PAUSED, RESUMED, STOPPED
    }

    private final PodcastState podcastState;

    public PodcastEvent(PodcastState podcastState) {
        this.podcastState = podcastState;
    }

    public PodcastState getPodcastState() {
        return podcastState;
    }
}
