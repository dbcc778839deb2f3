/*
 * Checks under Robolectric that MainActivity starts on the overview tab of a five-item bottom bar,
 * and that tapping a tab puts that tab's fragment into the main container and selects the tab.
 * Each test starts a local publisher server and prepares the device before the activity is built,
 * and stops the server afterwards.
 */
package com.tordarex.grimper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melvarex.controllers.LibraryFragment;
import com.melvarex.controllers.OverviewFragment;
import com.melvarex.controllers.PlusSectionFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import localserver.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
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

    @Test
    public void bottomBarTabsPutTheirFragmentInTheContainer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the app's background loading finish and its posted work run before the screen is
        // checked.
        TestDevice.runFor(500);
        assertTrue(activity.getApplication() instanceof TestGenericMagDataHolder);
        BottomNavigationView bottomBar = activity.findViewById(R.id.bottom_navigation);
        assertEquals(5, bottomBar.getMenu().size());
        assertTrue(currentFragment(activity) instanceof OverviewFragment);

        activity.findViewById(R.id.action_library).performClick();
        TestDevice.runFor(200);
        assertTrue(currentFragment(activity) instanceof LibraryFragment);
        assertEquals(R.id.action_library, bottomBar.getSelectedItemId());

        activity.findViewById(R.id.action_more).performClick();
        TestDevice.runFor(200);
        assertTrue(currentFragment(activity) instanceof PlusSectionFragment);
    }

    /**
     * Looks up whichever fragment the container holds now, so each check sees the result of the
     * latest tab switch.
     */
    private static Fragment currentFragment(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }
}
