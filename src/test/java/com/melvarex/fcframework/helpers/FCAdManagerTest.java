/*
 * Checks the full-screen interstitial the app lays over its content: it is fetched from the local
 * server at start, shown once the activity is resumed, and removed by a tap. shownInterstitial
 * looks for it only among the direct children of the activity's content view, so both tests depend
 * on it being added there.
 */
package com.melvarex.fcframework.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melvarex.fcframework.R;
import com.melvarex.fcframework.views.InterstitialView;
import com.tordarex.grimper.MainActivity;
import com.tordarex.grimper.TestDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import localserver.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class FCAdManagerTest {
    private PublisherServer server;

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
        TestDevice.prepare();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** App data names the interstitial "accueil": fetched, its images stored, shown over the home; a tap closes it. */
    @Test
    public void theServedInterstitialCoversTheAppAndATapOnItClosesIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestDevice.runFor(3000);
        // The first fcInterstitial request must ask for the id that the app data gives.
        assertEquals("accueil", server.received("fcInterstitial").get(0).get("interstitialId"));
        InterstitialView interstitialView = shownInterstitial(activity);
        assertNotNull(interstitialView);
        ImageView imageView = interstitialView.findViewById(R.id.background_image_view);
        // A drawable on the background image shows that the stored image was loaded before the
        // view was displayed.
        assertNotNull(imageView.getDrawable());

        imageView.performClick();
        assertNull(shownInterstitial(activity));
    }

    @Test
    public void anInterstitialReadyBeforeTheActivityIsResumedIsDropped() {
        // Only create and start run here, so the fetch can finish while the activity is not yet
        // resumed. The interstitial must then be dropped rather than shown on the later resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        TestDevice.runFor(3000);
        assertFalse(server.received("fcInterstitial").isEmpty());
        controller.resume().visible();
        TestDevice.runFor(500);
        assertNull(shownInterstitial(controller.get()));
    }

    /**
     * Returns the first InterstitialView among the content view's direct children, or null when
     * there is none; deeper descendants are not searched.
     */
    private static InterstitialView shownInterstitial(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof InterstitialView) {
                return (InterstitialView) content.getChildAt(i);
            }
        }
        return null;
    }
}
