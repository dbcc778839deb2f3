/*
 * Checks the push service against the local server. A new token must reach the server's
 * registerToPush call as regId, and a data message must post one notification with its title and
 * big picture. Replaying that notification's content intent into MainActivity must then start
 * AudioPlaylistActivity with the contentId taken from the action link. A second message whose
 * image cannot be fetched must still be shown.
 */
package com.tordarex.grimper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.melvarex.controllers.AudioPlaylistActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import localserver.PublisherServer;

/** A push token registered with the server; a push shown with its picture, its action opened through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceTest {
    private PublisherServer server;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
        TestDevice.prepare();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        TestDevice.runFor(1500);
    }

    @After
    public void tearDown() {
        main.destroy();
        server.stop();
    }

    @Test
    public void tokenIsRegisteredAndAPushWithAPictureOpensItsAction() {
        // Creates the service, and the test calls onNewToken directly as Firebase would.
        PushMessagingService service = Robolectric.setupService(PushMessagingService.class);
        service.onNewToken("jeton-7f2c");
        // Waits in real time, since the registration goes over the network to the local server.
        TestDevice.runFor(1000);
        // The server keeps the parameters of each call; the check passes if any registerToPush
        // call carried this token.
        assertTrue(server.received("registerToPush").stream().anyMatch(params -> "jeton-7f2c".equals(params.get("regId"))));

        Bundle payload = new Bundle();
        // The gcm.n. keys form the notification part that RemoteMessage exposes, with title, body
        // and image URL.
        payload.putString("gcm.n.e", "1");
        payload.putString("gcm.n.title", "Le n° 102 à écouter");
        payload.putString("gcm.n.body", "Les articles du numéro en version audio.");
        payload.putString("gcm.n.image", server.baseUrl() + "/files/audio/push.png");
        // A custom field outside the notification part, holding the link whose contentId the
        // opened activity must receive.
        payload.putString("action", "mozzo://open_audio_playlist?contentId=102");
        service.onMessageReceived(new RemoteMessage(payload));
        // Two seconds of real time let the picture download from the server before the
        // notification is posted.
        TestDevice.runFor(2000);

        List<Notification> notifications = shadowOf(main.get().getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals("Le n° 102 à écouter", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));

        // Replays the content intent into the existing activity as a tap would;
        // getNextStartedActivity then returns the activity it started and not yet consumed.
        main.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        TestDevice.runFor(300);
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(AudioPlaylistActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("102", opened.getStringExtra("contentId"));

        // a picture that cannot be fetched leaves the push without it
        payload.putString("gcm.n.title", "Le n° 103 est paru");
        payload.putString("gcm.n.image", server.baseUrl() + "/files/audio/absente.png");
        service.onMessageReceived(new RemoteMessage(payload));
        TestDevice.runFor(2000);
        assertTrue(shadowOf(main.get().getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .anyMatch(shown -> "Le n° 103 est paru".equals(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)))));
    }
}
