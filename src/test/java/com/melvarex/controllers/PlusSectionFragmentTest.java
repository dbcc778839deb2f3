/*
 * Robolectric tests of the "more" tab, built on AccountTestBase, which supplies main and server,
 * and on AccountScreens helpers that read texts, tap rows and press dialog buttons. One test
 * checks that the list's rows open the settings and editor subscription screens. The other runs
 * purchase restoration twice, first with no store and then with a store set up by
 * WorkerFragmentBillingTest.payingStore.
 */
package com.melvarex.controllers;

import static com.melvarex.controllers.AccountScreens.latestDialog;
import static com.melvarex.controllers.AccountScreens.press;
import static com.melvarex.controllers.AccountScreens.shown;
import static com.melvarex.controllers.AccountScreens.tapRow;
import static com.melvarex.controllers.AccountScreens.texts;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.helpers.WorkerFragment;
import com.melvarex.helpers.WorkerFragmentBillingTest;
import com.tordarex.grimper.R;
import com.tordarex.grimper.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlusSectionFragmentTest extends AccountTestBase {

    /**
     * Clicks the action_more button, lets the tab build, and returns its list for the caller to
     * tap rows in.
     */
    private RecyclerView openMoreTab() {
        main.findViewById(R.id.action_more).performClick();
        TestDevice.runFor(800);
        return main.findViewById(R.id.plus_recycler_view);
    }

    /** The categories and items of the app data; a tapped item does its own action, in a titled or untitled category. */
    @Test
    public void itemsComeFromTheAppDataAndEachDoesItsAction() {
        RecyclerView list = openMoreTab();
        String shown = texts(list);
        assertTrue(shown, shown.contains("Mon compte") && shown.contains("Compte lecteur") && shown.contains("Réglages"));

        tapRow(list, "Réglages");
        assertNotNull(shown(main, "settings_fragment"));
        tapRow(list, "Compte lecteur");
        assertNotNull(shown(main, "editor_subscription_fragment"));
    }

    /** Restore: without the store it says the store is unavailable; with a store made paid by test code the server restores nothing. */
    @Test
    public void restoreSaysWhatItFound() throws Exception {
        RecyclerView list = openMoreTab();
        tapRow(list, "Restaurer mes achats");
        press(latestDialog(), main.getString(R.string.restore));
        assertTrue(texts(main.getWindow().getDecorView()).contains(main.getString(R.string.store_unavailable)));
        // After the unavailable message the restoring flag must be cleared, otherwise the second
        // restore below could not start.
        assertFalse(WorkerFragment.getWorkerFragment().isBillingRestoring());

        // From here a store with the product "grimper_issue_101" is set up, and the server's
        // answer leads to the no-purchase message.
        WorkerFragmentBillingTest.payingStore("grimper_issue_101");
        tapRow(list, "Restaurer mes achats");
        press(latestDialog(), main.getString(R.string.restore));
        TestDevice.runFor(800);
        assertTrue(texts(main.getWindow().getDecorView()).contains(main.getString(R.string.restore_success_no_purchase)));
        // At least one "restorePurchases" request must have reached the server.
        assertFalse(server.received("restorePurchases").isEmpty());
    }
}
