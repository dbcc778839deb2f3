/*
 * Drives the podcast of the "Plus" tab end to end under Robolectric. A test taps the list row,
 * lets the main looper run, and then checks the mini-player, the notification and the PodcastEvent
 * states posted on the default EventBus. The test instance subscribes to the bus in setUp, before
 * the activity is built, so the first LOADING event is recorded too; it unsubscribes in tearDown.
 * Playback, media session and audio focus go through the shadows named in the class's Config, with
 * durations read from the served WAV files. The recorded states list grows through a whole test,
 * and last() reads its tail.
 */
package com.tordarex.grimper;

import static com.melvarex.events.PodcastEvent.PodcastState.LOADING;
import static com.melvarex.events.PodcastEvent.PodcastState.PAUSED;
import static com.melvarex.events.PodcastEvent.PodcastState.RESUMED;
import static com.melvarex.events.PodcastEvent.PodcastState.RUNNING;
import static com.melvarex.events.PodcastEvent.PodcastState.STARTED;
import static com.melvarex.events.PodcastEvent.PodcastState.STOPPED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.slider.Slider;
import com.melvarex.events.PodcastEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import localserver.PublisherServer;

/**
 * The podcast of the "Plus" tab (an OPEN_AUDIO_PLAYER link of the application data) played by
 * PodcastPlayerService, shown in MainActivity's mini-player and in its notification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceMediaShadows.Player.class, DeviceMediaShadows.Session.class, DeviceMediaShadows.Controller.class,
        DeviceMediaShadows.TransportControls.class})
public class PodcastPlayerTest {
    // The id under which the podcast notification is posted; podcastNotification() looks it up by
    // this id, and a null result means the notification was removed.
    private static final int PODCAST_NOTIFICATION_ID = 810;

    private PublisherServer server;
    private ActivityController<MainActivity> controller;
    // Every PodcastState posted during the test, in arrival order. It is never cleared within a
    // test, so later checks either read the last entry or take the sublist after a saved size.
    private final List<PodcastEvent.PodcastState> states = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
        TestDevice.prepare();
        // Installs the duration provider before the activity exists, so the shadow player can
        // already answer for the served podcast file when playback starts.
        TestDevice.readAudioFiles(server);
        // Registering before setup() catches the events of the first podcast start from LOADING
        // on.
        EventBus.getDefault().register(this);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Gives the app real time to fetch its data from the local server before a test opens the
        // Plus tab.
        TestDevice.runFor(1500);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        controller.destroy();
        server.stop();
    }

    @Subscribe
    public void onPodcastEvent(PodcastEvent event) {
        // Keeps only the state of each event; the order of calls to this method is the order of
        // the list.
        states.add(event.getPodcastState());
    }

    @Test
    public void podcastOfThePlusTabPlaysInTheMiniPlayerAndItsNotification() {
        playPodcastOfThePlusTab();

        // The first three events after the row tap. "00:03" is the duration computed from the WAV
        // header, written as minutes and seconds.
        assertEquals(Arrays.asList(LOADING, STARTED, RUNNING), states.subList(0, 3));
        View miniPlayer = controller.get().findViewById(R.id.audio_player_view);
        assertEquals(View.VISIBLE, miniPlayer.getVisibility());
        assertEquals("00:03", text(miniPlayer, R.id.audio_player_duration_text_view));
        // The content description names the action the button would take, so "Pause" shows while
        // playing and "Lecture" while paused.
        assertEquals("Pause", miniPlayer.findViewById(R.id.audio_player_play_button).getContentDescription());
        Notification notification = podcastNotification();
        assertEquals("Le podcast de la rédaction", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Pause", notification.actions[0].title.toString());
        // The notification must stay ongoing while the podcast plays.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void miniPlayerPausesResumesChangesSpeedSeeksRewindsForwardsAndCloses() {
        playPodcastOfThePlusTab();
        click(R.id.audio_player_play_button);
        // play() only advances the main looper, which is enough for the pause to become the last
        // posted state.
        play(300);
        assertEquals(PAUSED, last());

        // A new MainActivity (here a rotation) shows the paused podcast again.
        controller.recreate();
        play(300);
        View miniPlayer = controller.get().findViewById(R.id.audio_player_view);
        assertEquals(View.VISIBLE, miniPlayer.getVisibility());
        assertEquals("00:03", text(miniPlayer, R.id.audio_player_duration_text_view));
        assertEquals("Lecture", miniPlayer.findViewById(R.id.audio_player_play_button).getContentDescription());

        // A seek made while paused is where playback resumes.
        touchMiddle(miniPlayer.findViewById(R.id.audio_player_slider));
        assertEquals("00:01", text(miniPlayer, R.id.audio_player_time_text_view));
        click(R.id.audio_player_play_button);
        play(1100);
        assertEquals(RUNNING, last());
        // About 1.5 s plus the 1.1 s just played is about 2.6 s, shown as 00:02.
        assertEquals("00:02", text(miniPlayer, R.id.audio_player_time_text_view));

        click(R.id.audio_player_pace_button);
        // One tap moves the pace from normal to 1.25, written with a decimal comma; the speed read
        // from DeviceMediaShadows.Player.lastSpeed must match it exactly, with zero tolerance.
        assertEquals("x1,25", text(miniPlayer, R.id.audio_player_pace_button));
        assertEquals(1.25f, DeviceMediaShadows.Player.lastSpeed, 0f);

        // Back 10 s stops at the start; forward 30 s stops at the end, which ends the podcast.
        click(R.id.audio_player_rewind_button);
        play(1000);
        assertEquals("00:00", text(miniPlayer, R.id.audio_player_time_text_view));
        click(R.id.audio_player_forward_button);
        play(300);
        // Running into the end posts STOPPED and hides the mini-player.
        assertEquals(STOPPED, last());
        assertEquals(View.GONE, miniPlayer.getVisibility());

        // A fresh start then tests the close button on its own: playback stops, the mini-player
        // hides and the notification is removed.
        playPodcastOfThePlusTab();
        click(R.id.audio_player_close_button);
        play(300);
        assertEquals(STOPPED, last());
        assertEquals(View.GONE, miniPlayer.getVisibility());
        assertNull(podcastNotification());
    }

    @Test
    public void notificationButtonsAndInterruptionsReachThePlayer() {
        playPodcastOfThePlusTab();
        // Action 0 toggles between pause and play, and its title follows the current state.
        tapNotificationAction(0);
        assertEquals(PAUSED, last());
        assertEquals("Lecture", podcastNotification().actions[0].title.toString());
        // Saves the list size so the next check looks only at the events posted by the second tap;
        // RESUMED only has to be among them.
        int before = states.size();
        tapNotificationAction(0);
        assertTrue(states.subList(before, states.size()).contains(RESUMED));
        assertEquals("Pause", podcastNotification().actions[0].title.toString());

        // Headphones unplugged.
        controller.get().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        play(300);
        // The broadcast alone, with no tap, must leave PAUSED as the last state.
        assertEquals(PAUSED, last());
        // Action 1 stops playback: STOPPED, no notification, and a hidden mini-player.
        tapNotificationAction(1);
        assertEquals(STOPPED, last());
        assertNull(podcastNotification());
        assertEquals(View.GONE, controller.get().findViewById(R.id.audio_player_view).getVisibility());

        // Another app takes the audio focus for a while, then for good.
        playPodcastOfThePlusTab();
        // Takes the listener passed with the latest audio focus request, so the test can call it
        // as the system would.
        AudioManager.OnAudioFocusChangeListener focusListener = shadowOf(controller.get().getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        before = states.size();
        // A transient loss followed by a gain must resume playback and keep the mini-player shown.
        focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        play(300);
        assertTrue(states.subList(before, states.size()).contains(RESUMED));
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.audio_player_view).getVisibility());
        // A permanent loss stops playback and removes the notification.
        focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        play(300);
        assertEquals(STOPPED, last());
        assertNull(podcastNotification());

        // While another app keeps the focus, the podcast does not start; nor does one the player cannot read.
        shadowOf(controller.get().getSystemService(AudioManager.class)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        playPodcastOfThePlusTab();
        assertEquals(STOPPED, last());
        assertEquals(View.GONE, controller.get().findViewById(R.id.audio_player_view).getVisibility());
        shadowOf(controller.get().getSystemService(AudioManager.class)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        // Makes the shadow player throw when given the URL of the served file, so starting it
        // fails; the expected result is again STOPPED with the mini-player hidden.
        ShadowMediaPlayer.addException(DataSource.toDataSource(server.baseUrl() + "/files/audio/extrait.wav"), new IOException("unreadable"));
        playPodcastOfThePlusTab();
        assertEquals(STOPPED, last());
        assertEquals(View.GONE, controller.get().findViewById(R.id.audio_player_view).getVisibility());
    }

    @Test
    public void removingTheTaskStopsThePodcast() {
        playPodcastOfThePlusTab();
        // Creates the service directly and calls onTaskRemoved as the system would; the test
        // expects playback to stop, every notification to go and the service to stop itself.
        ServiceController<OnClearFromRecentService> service = Robolectric.buildService(OnClearFromRecentService.class).create();
        service.get().onTaskRemoved(new Intent(controller.get(), MainActivity.class));
        play(300);

        assertEquals(STOPPED, last());
        assertTrue(shadowOf(controller.get().getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** Opens the "Plus" tab and taps its podcast entry, then lets the podcast play for a second. */
    private void playPodcastOfThePlusTab() {
        MainActivity activity = controller.get();
        activity.findViewById(R.id.action_more).performClick();
        play(300);
        RecyclerView list = activity.findViewById(R.id.plus_recycler_view);
        // Scrolls to the last position so the podcast row gets laid out, because findText only
        // searches child views that exist.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        play(300);
        // Climbs from the matching TextView to the list's row view, whose position is in the
        // list's coordinates.
        View row = list.findContainingItemView(findText(list, "Le podcast de la rédaction"));
        long time = SystemClock.uptimeMillis();
        // The centre of the row; getX and getY are relative to the list, which is what the list's
        // own dispatchTouchEvent expects.
        float x = row.getX() + row.getWidth() / 2f;
        float y = row.getY() + row.getHeight() / 2f;
        // A down and then an up 50 ms later at the same point go through the list's touch
        // handling, as a finger would.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The 1.3 s wait covers the 200 ms preparation delay set in TestDevice and leaves playback
        // running.
        play(1300);
    }

    /** Lets the app and its player run for that long. */
    private static void play(long millis) {
        // Unlike TestDevice.runFor, this only advances the main looper's clock and runs due tasks,
        // with no real sleep, so it suits player timers but not network work.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    private void click(int id) {
        controller.get().findViewById(id).performClick();
    }

    // Coordinates relative to the slider itself, at its centre, for a seek to about half.
    private static void touchMiddle(Slider slider) {
        long time = SystemClock.uptimeMillis();
        float x = slider.getWidth() / 2f;
        float y = slider.getHeight() / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** What the system does when a button of the notification is tapped: its intent reaches MainActivity. */
    private void tapNotificationAction(int index) {
        // Replays the saved intent of the action's PendingIntent into the existing activity
        // through newIntent; it fails with a NullPointerException if no podcast notification is
        // shown.
        controller.newIntent(shadowOf(podcastNotification().actions[index].actionIntent).getSavedIntent());
        play(300);
    }

    private Notification podcastNotification() {
        // Null when no notification with that id is shown.
        return shadowOf(controller.get().getSystemService(NotificationManager.class)).getNotification(PODCAST_NOTIFICATION_ID);
    }

    private PodcastEvent.PodcastState last() {
        // Throws if no state has been recorded yet.
        return states.get(states.size() - 1);
    }

    private static String text(View parent, int id) {
        // Casts, so the id must name a TextView; buttons such as the pace button qualify.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    // Depth-first search in child order, comparing text content so a styled CharSequence also
    // matches; returns the first hit, or null when none.
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The ViewGroup test in the loop condition ends the search at once for a leaf view.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
