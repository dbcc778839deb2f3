package com.tordarex.grimper;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;
import androidx.core.os.HandlerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaSessionManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.PodcastNotificationManager;
import com.melvarex.utils.Log;
import com.melvarex.utils.Utils;

import java.io.IOException;

/**
 * This class handles the playing of a podcast from a URL in the background
 */
public class PodcastPlayerService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener,
        AudioManager.OnAudioFocusChangeListener {
    /**
     * Durations in milliseconds: the forward step, the rewind step, and the period of the
     * elapsed-time notification text.
     */
    public static final int THIRTY_SECONDS = 30 * 1000;
    public static final int TEN_SECONDS = 10 * 1000;
    public static final int ONE_MINUTE = 60 * 1000;
    //Status
    public static final int STATUS_STARTED = 1;
    /**
     * Values sent in the "status" extra of the PODCAST_SERVICE_EVENT local broadcast.
     */
    public static final int STATUS_IN_PROGRESS = 2;
    public static final int STATUS_PAUSED = 3;
    public static final int STATUS_RESUMED = 4;
    public static final int STATUS_STOPPED = 5;
    //Notification Action Constants
    private static final String PLAY_NEW_AUDIO = "com.tordarex.grimper.audioplayer.PLAY_NEW_AUDIO";
    private static final String ACTION_FORWARD = "com.tordarex.grimper.audioplayer.ACTION_FORWARD";
    private static final String ACTION_REWIND = "com.tordarex.grimper.audioplayer.ACTION_REWIND";
    private static final String ACTION_SET_POSITION = "com.tordarex.grimper.audioplayer.ACTION_SET_POSITION";
    private static final String ACTION_PLAY = "com.tordarex.grimper.audioplayer.ACTION_PLAY";
    private static final String ACTION_PAUSE = "com.tordarex.grimper.audioplayer.ACTION_PAUSE";
    private static final String ACTION_SET_SPEED = "com.tordarex.grimper.audioplayer.ACTION_SET_SPEED";
    private static final String ACTION_STOP = "com.tordarex.grimper.audioplayer.ACTION_STOP";
    /**
     * Key in the command bundle whose value is matched, ignoring case, against the action strings
     * above.
     */
    public static final String PODCAST_ACTION = "podcast_action";
    public static final String PODCAST_SERVICE_EVENT = "podcast_service_event";

    private IBinder binder;
    private MediaPlayer mediaPlayer;
    private Handler handler;
    private AudioManager audioManager;
    private int resumePosition;
    private boolean audioPauseTransient;
    private MediaSessionCompat mediaSession;
    private MediaSessionManager mediaSessionManager;
    private PodcastNotificationManager podcastNotificationManager;
    //Player Information
    private String mediaTitle;
    private String mediaSubTitle;
    private String mediaURL;
    private String imageURL;
    //Call Handling
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    /**
     * Progress ticker on the main-looper handler. While playing it reposts itself every second,
     * and it stops itself on the first tick that finds the player not playing, so every resume
     * must post it again.
     */
    private final Runnable reportProgressTask = new Runnable() {
        // Starts at -1, below any real position, so the first tick after creation always
        // publishes.
        int currentPosition = -1;

        @Override
        public void run() {
            if (mediaPlayer != null && isMediaPlayerPlaying()) {
                int newCurrentPosition = mediaPlayer.getCurrentPosition();
                // Publishes only on change, so a stalled or buffering player sends no repeated
                // positions.
                if (newCurrentPosition != currentPosition) {
                    currentPosition = newCurrentPosition;
                    Bundle bundle = new Bundle();
                    bundle.putInt("media_position", currentPosition);
                    publishMediaEvent(STATUS_IN_PROGRESS, bundle);
                    // True during the first second of each whole minute, e.g. 120400 % 60000 =
                    // 400. With one-second ticks this normally matches once per minute.
                    if ((currentPosition % ONE_MINUTE) < 1000) {
                        sendTimeElapsedNotification();
                    }
                }
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Pauses when audio output becomes noisy, such as when headphones are unplugged.
     */
    private final BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isMediaPlayerPlaying()) pausePlayer();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new LocalBinder();
        // Registered for the whole service lifetime and unregistered in onDestroy.
        registerBecomingNoisyReceiver();
        setUpCallStateListener();
        podcastNotificationManager = new PodcastNotificationManager(getApplicationContext());
        // Handler on the main looper, so the progress task and its player calls run on the main
        // thread.
        handler = HandlerCompat.createAsync(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /*
    * This method handles each command sent to the service.
     */
    public void executeCommand(Bundle extras) {
        //Extracting data to display in notifications
        extractAudioDataFromBundle(extras);
        //Request Audio Focus for the app
        if (!requestAudioFocus()) {
            //Could not change audio focus. Stop playing, and start nothing without it
            stopMedia();
            performWhenAudioStopped();
            return;
        }

        // The session is set up only on the first command. Every track, the first included, arrives
        // through PLAY_NEW_AUDIO. An exception here is reported and the command is still
        // dispatched.
        if (mediaSessionManager == null) {
            try {
                //Initialize the media session and set the initial track metadata
                initMediaSession();
                // Metadata is set once without art so the title shows immediately; it is set again
                // with art when the image arrives.
                updateMetaData(null);
            } catch (Exception e) {
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            }
        }
        handleIncomingCommand(extras);
    }

    /**
     * Extract the information for the current track from the bundle sent and save it to private variables
     */
    private void extractAudioDataFromBundle(Bundle extras) {
        mediaTitle = extras.getString("title");
        mediaSubTitle = extras.getString("sub_title");
        mediaURL = extras.getString("audio_url");
        imageURL = extras.getString("image_url");
    }

    /**
     * Instantiates the Media Session once and sets the callbacks for the transport controls
     */
    private void initMediaSession() {
        // Keeps initialisation to once per service instance.
        if (mediaSessionManager != null) return;
        mediaSessionManager = MediaSessionManager.getSessionManager(this);
        mediaSession = new MediaSessionCompat(getApplicationContext(), getString(R.string.audio_player_name));
        mediaSession.setActive(true);
        // ACTION_PLAY, ACTION_PAUSE and, while playing, ACTION_STOP reach the player through these
        // callbacks.
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                super.onPlay();
                resumePlayer();
            }

            @Override
            public void onPause() {
                super.onPause();
                pausePlayer();
            }

            @Override
            public void onStop() {
                super.onStop();
                PodcastPlayerService.this.stopMedia();
                performWhenAudioStopped();
            }
        });
    }

    /**
     * Resumes the play and runs the task to report progress
     */
    private void resumePlayer() {
        resumeMedia();
        podcastNotificationManager.showPauseNotification();
        // Needed because the ticker ends itself while paused.
        handler.post(reportProgressTask);
        publishMediaEvent(STATUS_RESUMED, null);
    }

    /**
     * Pauses the play and removes the progress task
     */
    private void pausePlayer() {
        pauseMedia();
        podcastNotificationManager.showPlayNotification();
        publishMediaEvent(STATUS_PAUSED, null);
        handler.removeCallbacks(reportProgressTask);
    }

    /**
     * Sets track information when the notification is shown
     */
    private void updateMetaData(Bitmap podcastImage) {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        if (podcastImage != null) {
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, podcastImage);
        }
        // A null title or subtitle from the bundle is stored as-is.
        builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, mediaTitle);
        builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, mediaSubTitle);
        //Set the info in the Media Session
        mediaSession.setMetadata(builder.build());
    }

    /**
     * This method initializes the Media Player that will play over the network
     */
    private void initMediaPlayer() {
        // Listeners are attached before prepareAsync so that onPrepared, which starts playback, is
        // not missed. The previous track's player is released, so its callbacks cannot reach this one.
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        //Set MediaPlayer data source with web URL of the file
        try {
            mediaPlayer.setDataSource(mediaURL);
        } catch (IOException ex) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(ex);
            // Without a source the player cannot prepare, so the track ends here.
            performWhenAudioStopped();
            return;
        }
        //Prepare the media player in the background
        mediaPlayer.prepareAsync();
        podcastNotificationManager.setSession(mediaSession);
    }

    /**
     * Requests audio focus for music playback and returns whether it was granted
     */
    private boolean requestAudioFocus() {
        // Request audio focus for playback
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Also assigns audioManager on every command, before any player can exist, so
        // removeAudioFocus in onDestroy finds it set.
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private boolean removeAudioFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    private void performWhenAudioStopped() {
        publishMediaEvent(STATUS_STOPPED, null);
        handler.removeCallbacks(reportProgressTask);
        podcastNotificationManager.cancelNotification();
    }

    /**
     * 150 dp square art, with no memory or disk caching. submit() has no view target, so the
     * bitmap is used only through the listener. On failure the metadata keeps its text without
     * art.
     */
    private void loadPodcastImage() {
        int totalImageSize = Utils.convertDpToPx(this, 150);
        Glide.with(getApplicationContext()).asBitmap().load(imageURL).listener(new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                // Returning false lets Glide carry on with its default handling.
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                updateMetaData(resource);
                return false;
            }
        }).apply(new RequestOptions().override(totalImageSize, totalImageSize)).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).submit();
    }

    /**
     * This method performs the operations required for the different actions
     */
    private void handleIncomingCommand(Bundle bundle) {
        String action = bundle.getString(PODCAST_ACTION);
        // Without a session only a stop request is acted on; every other action is dropped.
        if (mediaSession == null) {
            if (action.equalsIgnoreCase(ACTION_STOP)) {
                //User is stopping the service from the notification
                stopMedia();
                performWhenAudioStopped();
            }
            return;
        }
        MediaControllerCompat.TransportControls transportControls = mediaSession.getController().getTransportControls();
        // Replaces the current track: stop, clear the notification, show the new text, then
        // prepare the new URL. Playback starts in onPrepared.
        if (action.equalsIgnoreCase(PLAY_NEW_AUDIO)) {
            extractAudioDataFromBundle(bundle);
            //Set new audio path
            stopMedia();
            //Update notification
            podcastNotificationManager.cancelNotification();
            updateMetaData(null);
            loadPodcastImage();
            //Reset mediaPlayer and play new audio
            initMediaPlayer();
        } else if (action.equalsIgnoreCase(ACTION_SET_SPEED)) {
            changeAudioSpeed(bundle, transportControls);
        } else if (action.equalsIgnoreCase(ACTION_REWIND)) {
            rewind();
        } else if (action.equalsIgnoreCase(ACTION_PLAY)) {
            transportControls.play();
        } else if (action.equalsIgnoreCase(ACTION_PAUSE)) {
            transportControls.pause();
        } else if (action.equalsIgnoreCase(ACTION_FORWARD)) {
            forward();
        } else if (action.equalsIgnoreCase(ACTION_STOP)) {
            // A playing player is stopped through the session so onStop runs. An idle or paused
            // one is reset here and the stop event is published directly.
            if (mediaPlayer != null) {
                if (isMediaPlayerPlaying()) {
                    transportControls.stop();
                } else {
                    mediaPlayer.reset();
                    performWhenAudioStopped();
                }
            }
        } else if (action.equalsIgnoreCase(ACTION_SET_POSITION)) {
            // Position in milliseconds; a missing key reads as 0.
            int position = bundle.getInt("media_position");
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(position);
                resumePosition = position;
            }
        }
    }

    private void changeAudioSpeed(Bundle bundle, MediaControllerCompat.TransportControls transportControls) {
        if (mediaPlayer != null) {
            float audioSpeed = bundle.getFloat("audio_speed");
            // PlaybackParams needs API 23 (M), so older devices go through the session controls.
            // From M on, setting a non-zero speed also starts a paused player, so the previous
            // paused state is restored right after.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                transportControls.setPlaybackSpeed(audioSpeed);
            } else {
                PlaybackParams params = mediaPlayer.getPlaybackParams();
                params.setSpeed(audioSpeed);
                boolean isCurrentlyPlaying = isMediaPlayerPlaying();
                mediaPlayer.setPlaybackParams(params);
                if (!isCurrentlyPlaying) {
                    mediaPlayer.pause();
                }
            }
        }
    }

    private void rewind() {
        // Clamped at the start, e.g. at 4000 ms the new position is 0.
        int newPosition = Math.max(mediaPlayer.getCurrentPosition() - TEN_SECONDS, 0);
        mediaPlayer.seekTo(newPosition);
    }

    private void forward() {
        // getDuration returns -1 when no duration is known, for example on a live stream; no
        // forward seek happens then.
        if (mediaPlayer.getDuration() > -1) {
            // Clamped at the end, e.g. at 1,790,000 ms of 1,800,000 ms the new position is
            // 1,800,000.
            int newPosition = Math.min(mediaPlayer.getCurrentPosition() + THIRTY_SECONDS, mediaPlayer.getDuration());
            mediaPlayer.seekTo(newPosition);
        }
    }

    /**
     * isPlaying throws in some player states, and calling it with no player throws too. Both cases
     * read as not playing.
     */
    public boolean isMediaPlayerPlaying() {
        try {
            return mediaPlayer.isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Stops the media player if it is playing
     */
    private void stopMedia() {
        // Acts only on a playing player. reset() returns it to the idle state, where it needs a
        // new data source before it can play again.
        if (mediaPlayer == null) return;
        if (isMediaPlayerPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
    }

    /**
     * Pauses the media player if it is playing
     */
    private void pauseMedia() {
        if (mediaPlayer == null) return;
        if (isMediaPlayerPlaying()) {
            mediaPlayer.pause();
            // Saved so resumeMedia can seek back to this point.
            resumePosition = mediaPlayer.getCurrentPosition();
        }
    }

    /**
     * Resumes the playing of the audio if the media player is available
     */
    private void resumeMedia() {
        if (mediaPlayer == null) return;
        if (!isMediaPlayerPlaying()) {
            // resumePosition is 0 until the first pause or seek.
            mediaPlayer.seekTo(resumePosition);
            mediaPlayer.start();
        }
    }

    /**
     * Sends a broadcast with the event type so that the listener can handle different activities
     */
    private void publishMediaEvent(int status, Bundle bundle) {
        // Local broadcast, delivered only inside this app's process. "status" is merged with
        // extras such as "media_position" or "media_length".
        Intent intent = new Intent(PODCAST_SERVICE_EVENT);
        intent.putExtra("status", status);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        //Invoked when the audio focus of the system is updated.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                // resume playback
                if (mediaPlayer == null) return;
                // Playback resumes only if a transient loss paused it. The volume is restored in
                // every gain case to undo ducking.
                if (audioPauseTransient) {
                    resumePlayer();
                    audioPauseTransient = false;
                }
                mediaPlayer.setVolume(1.0f, 1.0f);
                break;
            // Permanent loss stops playback and publishes STOPPED; focus is not abandoned here.
            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time. Stop playback
                stopMedia();
                performWhenAudioStopped();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time, but we have to stop
                // playback. We don't release the media player because playback is likely to resume
                if (mediaPlayer != null && isMediaPlayerPlaying()) {
                    // The player is paused directly, so no paused notification or STATUS_PAUSED
                    // event is sent. The ticker ends itself on its next tick.
                    mediaPlayer.pause();
                    resumePosition = mediaPlayer.getCurrentPosition();
                    audioPauseTransient = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing at an attenuated level
                if (mediaPlayer != null) {
                    // Ducks to 10 % volume.
                    mediaPlayer.setVolume(0.1f, 0.1f);
                }
                break;
        }
    }

    private void registerBecomingNoisyReceiver() {
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(becomingNoisyReceiver, intentFilter);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        //Invoked when playback of a media source has completed.
        performWhenAudioStopped();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        //Invoked when there has been an error during an asynchronous operation
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                Log.d("MediaPlayer Error", "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.d("MediaPlayer Error", "MEDIA ERROR SERVER DIED " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Log.d("MediaPlayer Error", "MEDIA ERROR UNKNOWN " + extra);
                break;
        }
        // Returning false makes MediaPlayer call onCompletion, so an error also publishes STOPPED.
        return false;
    }

    //Invoked when the media source is ready for playback
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback begins here. "media_length" is the duration in milliseconds.
        podcastNotificationManager.showPauseNotification();
        if (mediaPlayer != null && !isMediaPlayerPlaying()) {
            mediaPlayer.start();
        }
        Bundle bundle = new Bundle();
        bundle.putInt("media_length", mediaPlayer.getDuration());
        publishMediaEvent(STATUS_STARTED, bundle);
        handler.post(reportProgressTask);
    }

    /**
     * Update the current playing position
     */
    private void sendTimeElapsedNotification() {
        //Get total and current time elapsed in minutes from milliseconds
        int currentTime = mediaPlayer.getCurrentPosition() / ONE_MINUTE;
        // Integer minutes, e.g. 125,000 ms gives 2, and 1,800,000 ms gives 30.
        int duration = mediaPlayer.getDuration() / ONE_MINUTE;
        podcastNotificationManager.setDescription(getString(R.string.time_elapsed, currentTime, duration));
        if (isMediaPlayerPlaying()) podcastNotificationManager.showPauseNotification();
        else podcastNotificationManager.showPlayNotification();
    }

    /**
     * MP callback updating the primary progress of the media being loaded via HTTP streaming.
     * We don't need to implement it
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {}

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Refreshes the elapsed text right after a seek instead of waiting for the next whole
        // minute.
        sendTimeElapsedNotification();
    }

    /**
     * Invoked when an arbitrary info/warning is available.
     * We can ignore it
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }

    /**
     * This Binder allows access a local object for a binding client.
     */
    public class LocalBinder extends Binder {
        /**
         * Gives clients in the same process direct access to the service.
         */
        public PodcastPlayerService getService() {
            // Returns the instance of this service for a binding client.
            return PodcastPlayerService.this;
        }
    }


    /**
     * Registers a PhoneStateListener to listen for changes in the state of the device telephony service
     */
    private void setUpCallStateListener() {
        // Registers at most once. Without READ_PHONE_STATE, calls do not pause playback.
        if (phoneStateListener != null) return;
        if (ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE")
                != PackageManager.PERMISSION_GRANTED)
            return;
        //Get the user telephone service
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        phoneStateListener = new PhoneStateListener() {
            /**
             * Callback invoked when the call state of the device changes
             * Here we pause the playback if a call is ringing or in progress
             */
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // Ringing or an active call pauses playback. Nothing resumes it when the call
                // ends.
                switch (state) {
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (mediaPlayer != null && isMediaPlayerPlaying()) {
                            pausePlayer();
                        }
                        break;
                }
            }
        };
        //Register the listener with the telephony manager
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            stopMedia();
            mediaPlayer.release();
            removeAudioFocus();
        }
        if (phoneStateListener != null) {
            // telephonyManager is always set when phoneStateListener is.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        //Unregister the becoming noisy receiver
        unregisterReceiver(becomingNoisyReceiver);
        if (mediaSession != null) {
            mediaSession.release();
        }
    }
}
