/*
 * Runs as a Robolectric JUnit test: native graphics mode renders real pixels for the screenshot,
 * and the qualifiers fix a 411 by 891 dp xxhdpi screen.
 */
package com.tordarex.grimper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import localserver.PublisherServer;

/**
 * The start command (README): starts the local server, launches MainActivity as a device would,
 * lets it load its data, prints what the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        PublisherServer server = PublisherServer.start();
        try {
            TestDevice.prepare();
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            // The wait comes from the start.seconds system property, default 5, turned into
            // milliseconds: -Dstart.seconds=12 gives 12000.
            TestDevice.runFor(Long.getLong("start.seconds", 5) * 1000);
            MainActivity activity = controller.get();
            System.out.println("===== Écran =====");
            System.out.print(TestDevice.describeScreen(activity));
            File screenshot = new File("target/screen.png");
            TestDevice.screenshot(activity, screenshot);
            System.out.println("===== Capture de la fenêtre de l'activité : " + screenshot.getAbsolutePath());
        } finally {
            // Stopped in finally so the server is shut down even when launching or capturing
            // throws.
            server.stop();
        }
    }
}
