/*
 * Posts three kinds of notification under one id: progress, paused and complete. Each call
 * replaces whichever one is showing, and cancelNotification removes it. Every tap or button builds
 * its PendingIntent through getActionIntent, which sets the action string and, when given, the
 * issue's contentId.
 */
package com.melvarex.helpers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.melvarex.utils.Utils;
import com.tordarex.grimper.MainActivity;
import com.tordarex.grimper.R;

/**
 * Builds and posts the single download notification: progress with stop and cancel, paused with
 * resume, and complete with read. Its actions go back to MainActivity, which routes them by the
 * "intent_category" extra and the intent action.
 */
public class DownloadNotificationManager extends ContextWrapper {

    /**
     * One id for all three kinds, so a new notification replaces the shown one instead of
     * stacking. It is also the request code of every PendingIntent built here.
     */
    private static final int NOTIFICATION_ID = 811;

    /**
     * The resume intent is built with a null contentId; the stop, cancel and read intents carry
     * the issue's contentId.
     */
    private static final String ACTION_RESUME_DOWNLOAD = "com.tordarex.grimper.action.RESUME_DOWNLOAD";
    private static final String ACTION_STOP_DOWNLOAD = "com.tordarex.grimper.action.STOP_DOWNLOAD";
    private static final String ACTION_CANCEL_DOWNLOAD = "com.tordarex.grimper.action.CANCEL_DOWNLOAD";
    private static final String ACTION_READ = "com.tordarex.grimper.action.READ";

    private final NotificationManagerCompat notificationManager;

    public DownloadNotificationManager(Context base) {
        super(base);
        notificationManager = NotificationManagerCompat.from(getBaseContext());
    }

    private NotificationCompat.Builder newNotificationBuilder() {
        // setOnlyAlertOnce keeps frequent progress updates under the same id from sounding or
        // vibrating again after the first alert.
        return new NotificationCompat.Builder(getBaseContext(), getString(R.string.download_notification_channel_id))
                .setWhen(System.currentTimeMillis())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true);
    }

    /**
     * queueSize counts the issue being downloaded.
     */
    public void showDownloadProgressNotification(String contentId, String issueName, int progress, int queueSize) {
        // The progress bar max is 100, so progress is read as a percentage. Ongoing keeps the user
        // from swiping it away while the download runs. A tap only brings the app forward; the
        // stop and cancel buttons name the issue.
        NotificationCompat.Builder builder = newNotificationBuilder()
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(issueName)
                .setContentText(getString(R.string.download_progress_notification_text, progress))
                .setProgress(100, progress, false)
                .setOngoing(true)
                .setContentIntent(getActionIntent(null, null))
                .addAction(android.R.drawable.ic_media_pause, getString(R.string.stop_download), getActionIntent(ACTION_STOP_DOWNLOAD, contentId))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.cancel), getActionIntent(ACTION_CANCEL_DOWNLOAD, contentId));
        // The subtext counts the issues still waiting, excluding the running one. For example,
        // queueSize 3 gives a quantity of 2, and a queue of 1 or less shows no subtext.
        if (queueSize > 1) {
            builder.setSubText(getResources().getQuantityString(R.plurals.download_queue_notification_text, queueSize - 1, queueSize - 1));
        }

        // Notifying again under the same id updates the notification in place.
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Not ongoing and auto-cancelled, so the user can swipe it away, and a tap removes it while
     * sending READ with the issue's contentId.
     */
    public void showDownloadCompleteNotification(String contentId, String issueName) {
        NotificationCompat.Builder builder = newNotificationBuilder()
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(issueName)
                .setContentText(getString(R.string.download_complete_notification_text))
                .setAutoCancel(true)
                .setContentIntent(getActionIntent(ACTION_READ, contentId));

        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    public void showDownloadPendingNotification(int queueSize) {
        // One PendingIntent serves both the tap and the play button, so either resumes the queue.
        // queueSize here is the whole paused queue, used directly as the plural quantity.
        PendingIntent resumeIntent = getActionIntent(ACTION_RESUME_DOWNLOAD, null);
        NotificationCompat.Builder builder = newNotificationBuilder()
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(getString(R.string.download_paused_notification_title))
                .setContentText(getResources().getQuantityString(R.plurals.download_paused_notification_text, queueSize, queueSize))
                .setContentIntent(resumeIntent)
                .addAction(android.R.drawable.ic_media_play, getString(R.string.restart_download), resumeIntent);

        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Removes whichever of the three notifications is showing.
     */
    public void cancelNotification() {
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * A null action only brings the app to the front. The actions differ, so each keeps its own
     * PendingIntent; UPDATE_CURRENT refreshes the contentId extra.
     */
    private PendingIntent getActionIntent(String action, String contentId) {
        // Every intent targets MainActivity with the download category, so the activity can tell
        // these intents from others before looking at the action.
        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        intent.putExtra("intent_category", "com.tordarex.grimper.category.DOWNLOAD");
        intent.putExtra("contentId", contentId);
        intent.setAction(action);
        // With CLEAR_TOP and SINGLE_TOP, a running MainActivity has the activities above it
        // finished. That instance then receives the intent instead of a new one being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return PendingIntent.getActivity(getBaseContext(), NOTIFICATION_ID, intent,
                Utils.getFlagImmutable() | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
