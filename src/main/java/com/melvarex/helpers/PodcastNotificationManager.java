/*
 * Builds and shows one media-style playback notification, always under the same ID, so each show
 * call replaces the previous one. setSession and setDescription store the media session and an
 * optional subtext through chained setters. showPlayNotification and showPauseNotification then
 * refill one reused builder from the session's metadata, add a play or pause action plus a close
 * action, and post it. cancelNotification removes it. Every action opens MainActivity with a
 * podcast category extra and an audioplayer action string.
 */
package com.melvarex.helpers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.melvarex.utils.Utils;
import com.tordarex.grimper.MainActivity;
import com.tordarex.grimper.R;

public class PodcastNotificationManager extends ContextWrapper {

    private static final int NOTIFICATION_ID = 810;

    private final NotificationManagerCompat notificationManager;
    /**
     * One builder is kept and refilled on each show call, so values set by an earlier call, such
     * as the subtext, remain unless overwritten.
     */
    private final NotificationCompat.Builder notificationBuilder;

    private MediaSessionCompat mediaSession;
    private String description;

    public PodcastNotificationManager(Context base) {
        super(base);

        notificationManager = NotificationManagerCompat.from(getBaseContext());
        notificationBuilder = new NotificationCompat.Builder(getBaseContext(), getString(R.string.audio_notification_channel_id));
    }

    public PodcastNotificationManager setSession(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;

        return this;
    }

    public PodcastNotificationManager setDescription(String description) {
        this.description = description;
        return this;
    }

    private void setUpNotificationBuilder() {

        // Without a session only the icon, time and visibility are set. With one, the controller
        // must have metadata, because getMetadata().getDescription() is read directly.
        notificationBuilder.setSmallIcon(R.drawable.ic_podcast);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        //Adjust mediaSession metadata
        if (mediaSession != null) {
            MediaControllerCompat controller = mediaSession.getController();
            MediaDescriptionCompat description = controller.getMetadata().getDescription();

            // Notification style - MediaStyle
            notificationBuilder.setStyle(
                    new androidx.media.app.NotificationCompat.MediaStyle()
                            .setMediaSession(mediaSession.getSessionToken())
                            .setShowActionsInCompactView(0, 1));

            //Show song description and activity
            notificationBuilder.setContentTitle(description.getTitle());
            // Compact view shows actions 0 and 1: the play or pause action, then the close action,
            // which each show call adds in that order.
            notificationBuilder.setContentText(description.getSubtitle());

            notificationBuilder.setContentIntent(controller.getSessionActivity());

            // Falls back to the launcher icon when the metadata carries no bitmap.
            if (description.getIconBitmap() == null) {
                notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
            } else {
                notificationBuilder.setLargeIcon(description.getIconBitmap());
            }

            // this.description is the field from setDescription, not the local media description
            // above. A null or empty value leaves the subtext as it was.
            if (!Utils.isEmptyString(this.description))
                notificationBuilder.setSubText(this.description);
        }
    }

    public void showPlayNotification() {
        setUpNotificationBuilder();

        // Allow the notification to be dismissed
        notificationBuilder.setOngoing(false);
        //Remove old actions
        notificationBuilder.mActions.clear();

        //Build notification
        Intent notificationIntent = getNotificationIntent();
        notificationIntent.setAction("com.tordarex.grimper.audioplayer.ACTION_PLAY");

        // All three PendingIntents share request code 810 but differ in action. Android therefore
        // treats them as separate intents, and none replaces another.
        PendingIntent playIntent = PendingIntent.getActivity(getBaseContext(), NOTIFICATION_ID,
                notificationIntent, Utils.getFlagImmutable());

        // Add play action
        notificationBuilder.addAction(new NotificationCompat.Action(
                android.R.drawable.ic_media_play, getString(R.string.play), playIntent));

        addClosePlayerAction();

        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    public void showPauseNotification() {
        setUpNotificationBuilder();

        // Keep the notification from being dismissed
        notificationBuilder.setOngoing(true);
        //Remove old actions
        notificationBuilder.mActions.clear();

        //Build notification
        Intent notificationIntent = getNotificationIntent();
        notificationIntent.setAction("com.tordarex.grimper.audioplayer.ACTION_PAUSE");

        PendingIntent pauseIntent = PendingIntent.getActivity(getBaseContext(), NOTIFICATION_ID,
                notificationIntent, Utils.getFlagImmutable());

        // Add action to pause
        notificationBuilder.addAction(new NotificationCompat.Action(
                android.R.drawable.ic_media_pause, getString(R.string.pause), pauseIntent));

        addClosePlayerAction();

        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    private void addClosePlayerAction() {
        Intent notificationIntent = getNotificationIntent();
        notificationIntent.setAction("com.tordarex.grimper.audioplayer.ACTION_STOP");
        // Add action to stop player
        PendingIntent stopIntent = PendingIntent.getActivity(getBaseContext(), NOTIFICATION_ID,
                notificationIntent, Utils.getFlagImmutable());

        notificationBuilder.addAction(new NotificationCompat.Action(
                android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.close), stopIntent));
    }

    private Intent getNotificationIntent() {
        Intent notificationIntent = new Intent(getBaseContext(), MainActivity.class);

        notificationIntent.putExtra("intent_category", "com.tordarex.grimper.category.PODCAST");

        // CLEAR_TOP with SINGLE_TOP hands the intent to an existing MainActivity on top of the
        // stack instead of starting another one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return notificationIntent;
    }

    public void cancelNotification() {
        notificationManager.cancel(NOTIFICATION_ID);
    }
}
