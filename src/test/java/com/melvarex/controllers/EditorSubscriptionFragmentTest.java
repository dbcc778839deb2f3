/*
 * Exercises the editor subscription screen, opened by the app's own URL action, against the local
 * publisher server. login fills in the email and password and presses the login button by its
 * label. The server's answer decides the toast, the stored subscription and which texts the screen
 * shows. Tests cover a wrong then a right password with logout through a confirmation dialog, a
 * login answered after the dialog is gone, a login with the server stopped, and the three links to
 * publisher web pages.
 */
package com.melvarex.controllers;

import static com.melvarex.controllers.AccountScreens.latestDialog;
import static com.melvarex.controllers.AccountScreens.perform;
import static com.melvarex.controllers.AccountScreens.press;
import static com.melvarex.controllers.AccountScreens.shown;
import static com.melvarex.controllers.AccountScreens.texts;
import static com.melvarex.controllers.AccountScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.melvarex.model.EditorSubscription;
import com.tordarex.grimper.GenericMagDataHolder;
import com.tordarex.grimper.R;
import com.tordarex.grimper.TestDevice;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditorSubscriptionFragmentTest extends AccountTestBase {

    /**
     * Opens the screen through the URL action and returns the view of the fragment shown under its
     * tag.
     */
    private View openAccount() {
        perform(main, "mozzo://open_editor_subscription");
        return shown(main, "editor_subscription_fragment");
    }

    /**
     * The email is fixed and only the password varies; the button is found by its visible label.
     */
    private void login(View screen, String password) {
        type(screen, R.id.editor_login_edit_text, "lecteur@grimper.example");
        type(screen, R.id.editor_password_edit_text, password);
        press(screen, main.getString(R.string.login_action));
    }

    /** A wrong password is told; the right one shows the account (nothing in it) and unlocks nothing; logout comes back. */
    @Test
    public void loginSummaryAndLogout() {
        View screen = openAccount();
        login(screen, "faux");
        assertEquals(main.getString(R.string.editor_login_failed), ShadowToast.getTextOfLatestToast());

        login(screen, "corde2024");
        // The welcome toast includes the name the server returns.
        assertEquals("Bienvenue Camille Lecteur", ShadowToast.getTextOfLatestToast());
        EditorSubscription account = SecureDataHandler.getSecureDataHandler().getActiveEditorSubscription();
        assertTrue(account.isConnectedToEditor());
        // The screen's texts serve as the failure message, so a miss shows what was on screen; a
        // connected account with no periods shows the empty subscription message.
        assertTrue(texts(screen), texts(screen).contains(AppParameters.EMPTY_SUBSCRIPTION_MESSAGE));
        // Being connected unlocks nothing: issue 101 stays not owned.
        assertFalse(SecureDataHandler.getSecureDataHandler().isIssueOwned(GenericMagDataHolder.getSharedInstance().getIssueByContentId("101")));

        press(screen, main.getString(R.string.logout));
        // Logout asks for confirmation; only the confirm button of the latest dialog disconnects.
        press(latestDialog(), main.getString(R.string.logout_confirm));
        // The subscription read before logout is the same object, and it now reports disconnected.
        assertFalse(account.isConnectedToEditor());
        assertTrue(texts(screen).contains(main.getString(R.string.login_action)));
    }

    /** A login whose subscription has periods, answered once the screen is closed, connects the account. */
    @Test
    public void aLoginWithPeriodsAnsweredAfterTheScreenClosed() {
        // Replaces the login service for this test with an answer carrying a user id and one
        // period with rubric r1, so the login has periods to store.
        server.addService("loginToEditor", params -> new JSONObject().put("message", "Bienvenue").put("userId", "u-1001")
                .put("periods", new JSONArray().put(new JSONObject().put("startDate", "2024-01-01").put("endDate", "2024-12-31").put("rubrics", new JSONArray().put("r1")))));
        View screen = openAccount();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("editor_subscription_fragment");
        type(screen, R.id.editor_login_edit_text, "lecteur@grimper.example");
        type(screen, R.id.editor_password_edit_text, "corde2024");
        // The button view is clicked by id, then the dialog is dismissed and its removal run at
        // once, before any device time lets the answer arrive.
        screen.findViewById(R.id.editor_login_button_text_view).performClick();
        dialog.dismissAllowingStateLoss();
        main.getSupportFragmentManager().executePendingTransactions();
        // The answer is handled with the screen already gone, and the subscription must still end
        // up connected.
        TestDevice.runFor(1500);
        assertTrue(SecureDataHandler.getSecureDataHandler().getActiveEditorSubscription().isConnectedToEditor());
    }

    /** Without the server the login says there is no network. */
    @Test
    public void noNetworkIsTold() {
        View screen = openAccount();
        // With the server stopped the login request cannot connect; the screen reports no network
        // and keeps showing the login button.
        server.stop();
        server = null;
        login(screen, "corde2024");
        assertEquals(main.getString(R.string.error_no_network), ShadowToast.getTextOfLatestToast());
        assertTrue(texts(screen).contains(main.getString(R.string.login_action)));
    }

    /** Web login, forgotten password and account creation open the publisher's pages in the browser. */
    @Test
    public void linksOpenThePublisherPages() {
        View screen = openAccount();
        // The web login label comes from AppParameters, not resources; each press starts a browser
        // intent whose address ends with its page parameter.
        press(screen, AppParameters.EDITOR_WEB_LOGIN_BUTTON_TEXT);
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().endsWith("page=connexion"));
        press(screen, main.getString(R.string.forgotten_password));
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().endsWith("page=mot-de-passe"));
        press(screen, main.getString(R.string.create_account));
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().endsWith("page=inscription"));
    }
}
