/*
 * Plays the audio articles of issue 102 end to end, with Robolectric shadows for the player, media
 * session and controller. setUp starts the local server, prepares the device, has it read the
 * server's audio files, clears the AudioPlayerManager singleton and builds MainActivity. The test
 * opens the playlist through a UI action, builds the AudioPlaylistActivity that was started, and
 * drives playback from list rows, the play button and the notification's buttons. Those buttons
 * are tapped by handing their saved broadcast intent straight to AudioActionReceiver. MainActivity
 * is then relaunched from the notification body's intent, and finally the server is made to fail
 * one article.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.helpers.AudioPlayerManager;
import com.tordarex.grimper.AudioActionReceiver;
import com.tordarex.grimper.DeviceMediaShadows;
import com.tordarex.grimper.MainActivity;
import com.tordarex.grimper.R;
import com.tordarex.grimper.TestDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import localserver.PublisherServer;

/**
 * The audio articles of issue 102 played by AudioPlayerManager in AudioPlaylistActivity, with their
 * notification (buttons through AudioActionReceiver, body back to the playlist).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceMediaShadows.Player.class, DeviceMediaShadows.Session.class, DeviceMediaShadows.Controller.class,
        DeviceMediaShadows.TransportControls.class})
public class AudioPlaylistTest {
    // The id under which the article notification is posted; notification() reads it back from the
    // shadow NotificationManager.
    private static final int ARTICLE_NOTIFICATION_ID = 2024;

    private PublisherServer server;
    // Kept as a controller so the test can destroy this activity and build a new one from another
    // intent.
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
        TestDevice.prepare();
        TestDevice.readAudioFiles(server);
        // The manager lives as long as the process: each test starts a new one.
        ReflectionHelpers.setStaticField(AudioPlayerManager.class, "instance", null);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        TestDevice.runFor(1500);
    }

    @After
    public void tearDown() {
        main.destroy();
        server.stop();
    }

    @Test
    public void issueAudioPlaylistPlaysItsArticlesWithTheirNotification() throws Exception {
        UIAction action = new UIAction(UIAction.UIActionType.OPEN_AUDIO_PLAYLIST);
        action.addParameter("contentId", "102");
        action.addParameter("color", "-16777216");
        UIActionManager.performUIAction(main.get(), action);
        // Nothing starts activities on its own under Robolectric, so the playlist is built from
        // the intent that MainActivity asked to start.
        AudioPlaylistActivity playlist = Robolectric.buildActivity(AudioPlaylistActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        RecyclerView list = playlist.findViewById(R.id.audio_playlist_recycler_view);
        assertEquals("Le Grimpeur n° 102", text(playlist, R.id.audio_playlist_title_text_view));
        // Issue 102 has two audio articles.
        assertEquals(2, list.getAdapter().getItemCount());

        // Clicking the first row starts that article; the play button's description then reads
        // Pause.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        TestDevice.runFor(1500);
        assertEquals("Pause", playlist.findViewById(R.id.audio_playlist_play_button).getContentDescription());
        assertEquals("Les falaises du Verdon", title(notification()));

        // The assertions show the notification's action indexes: 1 toggles play and pause, 2 moves
        // to the next article, and 0 moves to the previous one.
        tapNotificationAction(1);
        assertEquals("Play", notification().actions[1].title.toString());
        assertEquals("Lecture", playlist.findViewById(R.id.audio_playlist_play_button).getContentDescription());
        tapNotificationAction(2);
        assertEquals("S'entraîner l'hiver", title(notification()));
        // downloaded compares bytes, so the two articles' files are told apart whatever names the
        // cache gives them.
        assertTrue(downloaded("audio/102/a2.wav"));
        assertFalse(downloaded("audio/102/a1.wav"));
        // The row of the article now playing is marked selected.
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.isSelected());
        tapNotificationAction(1);
        tapNotificationAction(0);
        assertEquals("Les falaises du Verdon", title(notification()));
        // This click pauses playback before the relaunch, so the reopened playlist shows the
        // Lecture state.
        playlist.findViewById(R.id.audio_playlist_play_button).performClick();
        TestDevice.runFor(300);

        // The notification's body opens the issue, then its playlist, in a new task.
        Intent bodyIntent = shadowOf(notification().contentIntent).getSavedIntent();
        // The old activity is destroyed first, then MainActivity is built from the body's intent
        // as a fresh launch.
        main.destroy();
        main = Robolectric.buildActivity(MainActivity.class, bodyIntent).setup();
        TestDevice.runFor(800);
        // Every activity start is drained into a map keyed by class name. An intent without a
        // component is keyed "null", and a later start of the same class replaces an earlier one.
        Map<String, Intent> started = new HashMap<>();
        for (Intent intent; (intent = shadowOf(main.get()).getNextStartedActivity()) != null; ) {
            started.put(String.valueOf(intent.getComponent() == null ? null : intent.getComponent().getClassName()), intent);
        }
        assertTrue(started.containsKey(IssueDetailsActivity.class.getName()));
        Intent reopened = started.get(AudioPlaylistActivity.class.getName());
        AudioPlaylistActivity again = Robolectric.buildActivity(AudioPlaylistActivity.class, reopened).setup().get();
        RecyclerView listAgain = again.findViewById(R.id.audio_playlist_recycler_view);
        // The reopened playlist still selects the first article, the one that was current when
        // playback was paused.
        assertTrue(listAgain.findViewHolderForAdapterPosition(0).itemView.isSelected());
        assertEquals("Lecture", again.findViewById(R.id.audio_playlist_play_button).getContentDescription());

        // An article that the server fails to send ends its loading.
        server.addContext("/audio/102/a2", exchange -> {
            // A 500 status with a length of -1 sends no body for the second article.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        again.findViewById(R.id.audio_playlist_next_button).performClick();
        TestDevice.runFor(1500);
        // The progress bar is gone, which shows the loading ended despite the failed request.
        assertEquals(View.GONE, again.findViewById(R.id.audio_playlist_progress_bar).getVisibility());
    }

    /** What the system does when a button of the notification is tapped: its broadcast reaches AudioActionReceiver. */
    private void tapNotificationAction(int index) {
        // The saved intent of the action's PendingIntent is the broadcast that tapping the button
        // would send.
        Intent intent = shadowOf(notification().actions[index].actionIntent).getSavedIntent();
        new AudioActionReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
        TestDevice.runFor(1500);
    }

    /** Whether the app's cache holds a download of that served file: each article plays its own audio. */
    private boolean downloaded(String servedFile) throws IOException {
        // Reads the served file from the server's data folder and compares it byte for byte with
        // every file in the app cache. Names in the cache are not relied on.
        byte[] served = Files.readAllBytes(server.dataDir().resolve(servedFile));
        for (File file : RuntimeEnvironment.getApplication().getCacheDir().listFiles()) {
            if (file.isFile() && Arrays.equals(served, Files.readAllBytes(file.toPath()))) {
                return true;
            }
        }
        return false;
    }

    private static Notification notification() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(ARTICLE_NOTIFICATION_ID);
    }

    private static String title(Notification notification) {
        // The title extra of the posted notification carries the current article's title.
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static String text(AudioPlaylistActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
