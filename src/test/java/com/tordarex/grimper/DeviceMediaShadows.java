/*
 * Robolectric shadows that stand in for the device's media system. Session stores the metadata and
 * callback the app sets on a MediaSession in two static maps keyed by session token. Controller
 * answers getMetadata from that map using its own session token, and TransportControls finds the
 * callback by the same token and posts play, pause or stop to the main looper. The maps are shared
 * by every session and are cleared only by the Session resetter. Player keeps its parameters per
 * instance but copies the speed into a static field shared by all players.
 */
package com.tordarex.grimper;

import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Parts of a device's media stack that Robolectric leaves to the absent system: the player's
 * playback parameters; a session's metadata as its controllers read it, and their transport
 * controls reaching the session's callback on the main thread.
 */
public final class DeviceMediaShadows {
    /**
     * Only a holder for the nested shadows; never instantiated.
     */
    private DeviceMediaShadows() {
    }

    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        /** The speed last given to a player. */
        static float lastSpeed;
        /**
         * Starts at speed 1, so a read before any set returns normal-speed parameters rather than
         * null.
         */
        private PlaybackParams playbackParams = new PlaybackParams().setSpeed(1f);

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return playbackParams;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            playbackParams = params;
            lastSpeed = params.getSpeed();
        }
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        private static final Map<MediaSession.Token, MediaMetadata> METADATA = new HashMap<>();
        private static final Map<MediaSession.Token, MediaSession.Callback> CALLBACKS = new HashMap<>();
        @RealObject
        private MediaSession session;

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            METADATA.put(session.getSessionToken(), metadata);
        }

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            // The handler is ignored; TransportControls.send delivers commands on the main looper
            // instead.
            CALLBACKS.put(session.getSessionToken(), callback);
        }

        @Resetter
        public static void reset() {
            // Robolectric calls this between tests; clearing the static maps keeps one test's
            // sessions from answering the next.
            ShadowMediaSession.reset();
            METADATA.clear();
            CALLBACKS.clear();
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        private MediaController controller;

        @Implementation
        @Override
        protected MediaMetadata getMetadata() {
            // Null when the session for this token never set metadata.
            return Session.METADATA.get(controller.getSessionToken());
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class TransportControls {
        @RealObject
        private MediaController.TransportControls controls;

        @Implementation
        protected void play() {
            send(MediaSession.Callback::onPlay);
        }

        @Implementation
        protected void pause() {
            send(MediaSession.Callback::onPause);
        }

        @Implementation
        protected void stop() {
            send(MediaSession.Callback::onStop);
        }

        private void send(Consumer<MediaSession.Callback> command) {
            // TransportControls is an inner class of MediaController, and this$0 holds its
            // enclosing MediaController, whose token selects the callback.
            MediaController controller = ReflectionHelpers.getField(controls, "this$0");
            MediaSession.Callback callback = Session.CALLBACKS.get(controller.getSessionToken());
            // Commands for a session with no registered callback are dropped.
            if (callback != null) {
                // Posting rather than calling makes the callback run later on the main thread,
                // once the main looper runs, as it would on a device.
                new Handler(Looper.getMainLooper()).post(() -> command.accept(callback));
            }
        }
    }
}
