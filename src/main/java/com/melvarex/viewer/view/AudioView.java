/*
 * Plays audio as an enrichment and acts as the control target of a MediaController. On activation,
 * the player takes its source from a URL, or else from a local file path, prepares asynchronously
 * and starts as soon as it is prepared. When repeat is set, playback restarts on completion.
 * Deactivation pauses and resets the player, and detaching from the window releases it. The
 * MediaPlayerControl methods call the current player directly, so they need activate to have run
 * first.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.MediaController;

import com.melvarex.viewer.utils.ReaderUtils;

import java.io.FileInputStream;

/**
 * Enrichment that plays audio from a URL or a local file. A new MediaPlayer is built on each
 * activate, releasing the one before, reset on deactivate and released when the view is detached.
 */
public class AudioView extends BaseEnrichmentView implements MediaController.MediaPlayerControl, PausableMedia {
    private MediaPlayer mediaPlayer;
    private MediaController mediaController;
    private String audioFilePath;
    /**
     * A non-empty URL takes priority over the local path when both are set.
     */
    private String audioURL;
    /**
     * This is read at each completion, so changing it during playback affects the next end of the
     * track.
     */
    public boolean repeated;
    public boolean playerIsVisible;


    public AudioView(Context context) {
        super(context);
    }


    /**
     * This only stores settings; nothing plays until activate.
     */
    public void initMediaPlayerWithLocalPath(String audioPath, boolean repeated, boolean displayController) {
        this.audioFilePath = audioPath;
        this.repeated = repeated;
        this.playerIsVisible = displayController;
    }

    /**
     * Only the URL changes here; the repeat setting keeps its current value.
     */
    public void initMediaPlayerWithURL(String url) {
        audioURL = url;
    }

    @Override
    public void activate() {
        super.activate();
        prepareAudioStream();
    }

    @Override
    public void deactivate() {
        super.deactivate();
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            mediaPlayer.reset();
        }
    }

    private void prepareAudioStream() {
        try {
            // The player of a previous activation was only reset by deactivate.
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            mediaController = new MediaController(getContext());
            mediaPlayer.setOnPreparedListener(onPreparedListener);
            mediaPlayer.setOnCompletionListener(onCompletionListener);
            // Audio attributes have to be set before preparation, so they are applied right after
            // the player is created.
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            if (!TextUtils.isEmpty(audioURL)) {
                mediaPlayer.setDataSource(getContext(), Uri.parse(audioURL));
            } else if (!ReaderUtils.isEmptyString(audioFilePath)) {
                // The player is given the stream's descriptor, and the stream is closed once
                // setDataSource returns.
                FileInputStream localInputStream = new FileInputStream(audioFilePath);
                mediaPlayer.setDataSource(localInputStream.getFD());
                localInputStream.close();
            }
            // The controller drives this view, whose control methods call the player, and it uses
            // this view as its anchor.
            mediaController.setMediaPlayer(this);
            mediaController.setAnchorView(this);
            // Preparation completes asynchronously and the prepared listener starts playback, so
            // activate returns before any sound begins.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mp.start();
        }
    };

    private final MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
           // Without repeat, the player stays in its completed state until deactivate resets it.
           if (repeated) {
               mp.start();
           }
        }
    };

    /**
     * This runs when the view is detached, after the base class cancels its timers. Nulling the
     * player makes a later deactivate or pauseMedia skip it.
     */
    @Override
    void releaseResources() {
        super.releaseResources();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            mediaController.hide();
        }
    }

    @Override
    public boolean isLayoutMaskable() {
        // This returns false, unlike the base class, which returns true.
        return false;
    }

    @Override
    public void pauseMedia() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    @Override
    public void start() {
        mediaPlayer.start();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(int pos) {
        mediaPlayer.seekTo(pos);
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // The controller is always told 0 for buffering and given no seek in either direction,
        // whatever the source.
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return false;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }
}
