/*
 * Wraps a VideoView that setVideo configures once. On activate it starts when autoPlay is set.
 * Single taps switch it between playing and paused. It pauses on deactivate and stops on release.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.net.Uri;
import android.widget.MediaController;
import android.widget.VideoView;

import com.melvarex.viewer.model.VideoProperties;

/**
 * Video enrichment, played from a URL or a file of the enrichment folder when it appears.
 */
public class VideoEnrichmentView extends BaseEnrichmentView implements PausableMedia {
    private final VideoView videoView;
    private VideoProperties properties;

    public VideoEnrichmentView(Context context) {
        super(context);
        videoView = new VideoView(context);
        addView(videoView);
    }

    public void setVideo(VideoProperties properties, String folderPath) {
        this.properties = properties;
        // A remote resource is parsed as a full URL; a local one becomes a file URI under the
        // enrichment folder.
        videoView.setVideoURI(properties.isRemote ? Uri.parse(properties.resource) : Uri.parse("file://" + folderPath + properties.resource));
        // Looping is set once the player is prepared, from the properties passed to this call.
        videoView.setOnPreparedListener(mediaPlayer -> mediaPlayer.setLooping(properties.loop));
        if (properties.showController) {
            videoView.setMediaController(new MediaController(getContext()));
        }
    }

    @Override
    public void activate() {
        super.activate();
        // properties stays null until setVideo runs, and activating before that starts nothing.
        if (properties != null && properties.autoPlay) {
            videoView.start();
        }
    }

    @Override
    void onSingleTapOccurred() {
        if (videoView.isPlaying()) {
            videoView.pause();
        } else {
            videoView.start();
        }
    }

    @Override
    public void deactivate() {
        pauseMedia();
        super.deactivate();
    }

    @Override
    public void pauseMedia() {
        if (videoView.isPlaying()) {
            videoView.pause();
        }
    }

    @Override
    void releaseResources() {
        videoView.stopPlayback();
        super.releaseResources();
    }
}
