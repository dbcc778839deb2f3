/*
 * Keeps one retained fragment as the app's client of PodcastPlayerService. onCreate binds to the
 * service and listens for its local "podcast_service_event" broadcasts. The play, pause, seek and
 * speed methods wrap each request in a Bundle keyed by "podcast_action" and hand it to
 * executeCommand. The receiver turns the service's status codes back into PodcastEvent posts on
 * the default EventBus. audioDuration, positionInAudio and isLoading cache what the last
 * broadcasts and calls reported, so callers can read them without the service. Commands sent
 * before onServiceConnected are dropped, except the newest episode from playAudio(PodcastParams),
 * which is held and sent on connection.
 */
package com.melvarex.helpers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melvarex.events.PodcastEvent;
import com.melvarex.model.PodcastParams;
import com.melvarex.utils.Utils;
import com.tordarex.grimper.GenericMagDataHolder;
import com.tordarex.grimper.PodcastPlayerService;
import com.tordarex.grimper.R;

import org.greenrobot.eventbus.EventBus;

public class PodcastManager extends Fragment {

    /**
     * Shared instance. onCreate overwrites it with the fragment actually created, and onDestroy
     * clears it only if it still points to that fragment.
     */
    private static PodcastManager podcastManager;

    private GenericMagDataHolder genericMagDataHolder;

    private PodcastParams podcastParams;
    private PodcastPlayerService playerService;

    private int audioDuration;
    private int positionInAudio;
    private boolean serviceBound;
    private boolean isLoading;
    /** An episode started before the binding completed, sent once the service is connected. */
    private Bundle pendingCommand;

    //Returns the shared instance, creating it when needed
    public static PodcastManager getPodcastManager() {
        // An instance built here has no binding, receiver or params until its onCreate runs.
        // getAudioId, getAudioSpeed and setAudioSpeed need onCreate to have set podcastParams
        // first.
        if (podcastManager == null) {
            podcastManager = new PodcastManager();
        }

        return podcastManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained fragment keeps this instance, with its binding and receiver, across
        // configuration changes such as rotation, so onDestroy and the unbind run only when the
        // fragment is really removed.
        setRetainInstance(true);

        podcastManager = this;

        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

        // The receiver and the binding are registered on the holder's context rather than on the
        // fragment's host activity.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(genericMagDataHolder);
        broadcastManager.registerReceiver(mediaEventReceiver, new IntentFilter("podcast_service_event"));

        Intent playerIntent = new Intent(genericMagDataHolder, PodcastPlayerService.class);
        // BIND_AUTO_CREATE starts the service if needed. Binding is asynchronous, so playerService
        // stays null until onServiceConnected runs.
        genericMagDataHolder.bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Empty default params, so the getters have something to read before the first
        // playAudio(PodcastParams).
        podcastParams = PodcastParams.newBuilder().build();
    }

    public void handlePodcastIntent(Intent podcastIntent) {
        final String podcastAction = podcastIntent.getAction();
        // The intent's action is forwarded unchanged as the "podcast_action". The notification
        // from PodcastNotificationManager sets its actions from the same audioplayer set: play,
        // pause and stop.
        executePlayerCommand(podcastAction);
    }

    //Handle podcast information. Send a command to the service in order to start playback
    public void playAudio(PodcastParams podcastParams) {

        // Replaces the current params, so getAudioId and getAudioSpeed report the new episode from
        // here on.
        this.podcastParams = podcastParams;

        Bundle podcastCommand = new Bundle();
        podcastCommand.putString("podcast_action", "com.tordarex.grimper.audioplayer.PLAY_NEW_AUDIO");
        // A null or empty title falls back to the app name, so the player always gets a title.
        // Subtitle and URLs are passed as given, null included.
        podcastCommand.putString("title",
                Utils.isEmptyString(podcastParams.getTitle()) ? getString(R.string.app_name) : podcastParams.getTitle());
        podcastCommand.putString("sub_title", podcastParams.getSubtitle());
        podcastCommand.putString("audio_url", podcastParams.getAudioURL());
        podcastCommand.putString("image_url", podcastParams.getImageUrl());

        // Before the binding completes, the episode waits for onServiceConnected.
        if (playerService != null) {
            playerService.executeCommand(podcastCommand);
        } else {
            // Only one episode is held: a second call before binding overwrites the first.
            pendingCommand = podcastCommand;
        }

        // Sets isLoading to true. It stays true until any status broadcast or playAudio() posts
        // again through sendPlayerStatusNotification with false.
        sendPlayerStatusNotification(PodcastEvent.PodcastState.LOADING, true);
    }

    public void playAudio() {
        // Resumes the current episode. Unlike the other overload, it posts LOADING with isLoading
        // false, and before binding the command is dropped rather than queued.
        executePlayerCommand("com.tordarex.grimper.audioplayer.ACTION_PLAY");

        sendPlayerStatusNotification(PodcastEvent.PodcastState.LOADING, false);
    }

    public boolean isAudioLoading() {
        return isLoading;
    }

    public boolean isAudioPlaying() {
        // serviceBound is checked first, so this returns false before onServiceConnected and after
        // onServiceDisconnected or onDestroy.
        return serviceBound && playerService.isMediaPlayerPlaying();
    }

    public String getAudioId() {
        return podcastParams.getId();
    }

    public long getAudioDuration() {
        // Length from the last STARTED broadcast, widened to long; 0 before any arrives.
        return audioDuration;
    }

    /**
     * GETTERS AND SETTERS FOR AUDIO SPEED
     */

    public PodcastParams.AudioSpeed getAudioSpeed() {
        return podcastParams.getAudioSpeed();
    }

    /**
     * The speed is stored in the params first. FAST maps to 1.5, MEDIUM to 1.25, anything else,
     * null included, to 1.0. Like the other commands, it is dropped while the service is unbound.
     */
    public void setAudioSpeed(PodcastParams.AudioSpeed audioSpeed) {
        podcastParams.setAudioSpeed(audioSpeed);

        Bundle podcastCommand = new Bundle();

        float audioSpeedFloatValue;

        if (audioSpeed == PodcastParams.AudioSpeed.FAST) {
            audioSpeedFloatValue = 1.5f;
        } else if (audioSpeed == PodcastParams.AudioSpeed.MEDIUM) {
            audioSpeedFloatValue = 1.25f;
        } else {
            audioSpeedFloatValue = 1.0f;
        }

        podcastCommand.putFloat("audio_speed", audioSpeedFloatValue);
        podcastCommand.putString("podcast_action", "com.tordarex.grimper.audioplayer.ACTION_SET_SPEED");

        if (playerService != null) {
            playerService.executeCommand(podcastCommand);
        }
    }

    public void pauseAudio() {
        executePlayerCommand("com.tordarex.grimper.audioplayer.ACTION_PAUSE");
    }

    public void rewind() {
        // Seeking is ignored unless the service reports playback, so a paused episode cannot be
        // rewound or forwarded from here.
        if (isAudioPlaying()) {
            executePlayerCommand("com.tordarex.grimper.audioplayer.ACTION_REWIND");
        }
    }

    public void forward() {
        if (isAudioPlaying()) {
            executePlayerCommand("com.tordarex.grimper.audioplayer.ACTION_FORWARD");
        }
    }

    public void stopAudio() {
        // Cleared locally at once; the STOPPED broadcast clears it again.
        positionInAudio = 0;
        executePlayerCommand("com.tordarex.grimper.audioplayer.ACTION_STOP");
    }

    // Send the command to the service
    private void executePlayerCommand(String podcastCommand) {
        Bundle command = new Bundle();
        // Only the action goes into the Bundle. Commands that need extra values (new audio, speed,
        // position) build their own Bundle instead.
        command.putString("podcast_action", podcastCommand);

        // The service may not be bound yet
        if (playerService != null) {
            playerService.executeCommand(command);
        }
    }

    // Set the playback position in the service
    public void setFetchedPosition(int fetchedPosition) {
        // The value is sent as given, with no range check. positionInAudio is not updated here; it
        // changes only with the next IN_PROGRESS broadcast.
        Bundle commandBundle = new Bundle();
        commandBundle.putInt("media_position", fetchedPosition);
        commandBundle.putString("podcast_action", "com.tordarex.grimper.audioplayer.ACTION_SET_POSITION");
        if (playerService != null) {
            playerService.executeCommand(commandBundle);
        }
    }

    public int getPositionInAudio() {
        // Last position from an IN_PROGRESS broadcast, reset to 0 by stopAudio or STOPPED.
        return positionInAudio;
    }

    //Method for posting the status of the player to subscribers
    private void sendPlayerStatusNotification(PodcastEvent.PodcastState podcastState, boolean isPodcastLoading) {
        // Every status post passes through here. So isLoading is true only from
        // playAudio(PodcastParams) until the next post.
        isLoading = isPodcastLoading;

        EventBus.getDefault().post(new PodcastEvent(podcastState));
    }

    //Handler for events from the service
    private final BroadcastReceiver mediaEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int playerStatus = intent.getIntExtra("status", 0);
            // Statuses that match no case post nothing and leave the cached fields unchanged.
            switch (playerStatus) {

                case PodcastPlayerService.STATUS_STARTED:
                    audioDuration = intent.getExtras().getInt("media_length", 0);
                    sendPlayerStatusNotification(PodcastEvent.PodcastState.STARTED, false);
                    break;

                case PodcastPlayerService.STATUS_IN_PROGRESS:
                    positionInAudio = intent.getExtras().getInt("media_position", 0);
                    sendPlayerStatusNotification(PodcastEvent.PodcastState.RUNNING, false);
                    break;

                case PodcastPlayerService.STATUS_PAUSED:
                    sendPlayerStatusNotification(PodcastEvent.PodcastState.PAUSED, false);
                    break;

                case PodcastPlayerService.STATUS_RESUMED:
                    sendPlayerStatusNotification(PodcastEvent.PodcastState.RESUMED, false);
                    break;

                case PodcastPlayerService.STATUS_STOPPED:
                    positionInAudio = 0;
                    sendPlayerStatusNotification(PodcastEvent.PodcastState.STOPPED, false);
                    break;
            }
        }
    };

    //Binding this Client to the AudioPlayer Service
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            //We've bound to LocalService, cast the IBinder and get LocalService instance
            PodcastPlayerService.LocalBinder binder = (PodcastPlayerService.LocalBinder) iBinder;
            // The cast holds only for a service in the same process whose binder is its
            // LocalBinder.
            playerService = binder.getService();
            serviceBound = true;
            // Sends the episode queued by playAudio(PodcastParams) while unbound, then clears it
            // so a later reconnect does not replay it.
            if (pendingCommand != null) {
                playerService.executeCommand(pendingCommand);
                pendingCommand = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; isAudioPlaying checks it before touching playerService.
            serviceBound = false;
        }
    };

    @Override
    public void onDestroy() {
        // The receiver is unregistered first, so no status broadcast reaches this fragment after
        // it is destroyed.
        LocalBroadcastManager.getInstance(genericMagDataHolder).unregisterReceiver(mediaEventReceiver);

        // onCreate's bindService registered the connection, whether or not it has connected since.
        genericMagDataHolder.unbindService(serviceConnection);
        serviceBound = false;
        // The next getPodcastManager builds a live instance instead of returning this one.
        if (podcastManager == this) podcastManager = null;

        super.onDestroy();
    }
}
