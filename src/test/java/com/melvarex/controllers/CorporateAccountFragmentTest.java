/*
 * Signs in to a corporate account through the local server and checks what the app then sends and
 * owns. A wrong password shows a toast. The right one, for an account with two profiles, opens a
 * chooser, and picking the second sends that profile's login. While signed in, the account's token
 * goes as kioskUserToken on the next application data call, yet it owns neither an issue nor a
 * paid article; after sign-out the parameter is absent. nextApplicationDataCall forces that call
 * through a reset action.
 */
package com.melvarex.controllers;

import static com.melvarex.controllers.AccountScreens.perform;
import static com.melvarex.controllers.AccountScreens.press;
import static com.melvarex.controllers.AccountScreens.shown;
import static com.melvarex.controllers.AccountScreens.texts;
import static com.melvarex.controllers.AccountScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.CorporateData;
import com.melvarex.model.RssFeedItem;
import com.tordarex.grimper.GenericMagDataHolder;
import com.tordarex.grimper.R;
import com.tordarex.grimper.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CorporateAccountFragmentTest extends AccountTestBase {

    /**
     * Wrong credentials are told; an account with two profiles asks which one, then signs in with it: its token
     * goes on the next data call and owns nothing; sign-out sends no token.
     */
    @Test
    public void signInWithAProfileThenSignOut() {
        // The sign-in screen is opened through the app's own URL action, as a link would open it.
        perform(main, "mozzo://open_corporate_sign_in");
        View screen = shown(main, "corporate_connection_fragment");
        type(screen, R.id.corporate_login_edit_text, "bibliotheque");
        type(screen, R.id.corporate_password_edit_text, "faux");
        press(screen, main.getString(R.string.login_action));
        assertEquals(main.getString(R.string.corporate_login_failed), ShadowToast.getTextOfLatestToast());

        type(screen, R.id.corporate_password_edit_text, "mousqueton");
        press(screen, main.getString(R.string.login_action));
        AlertDialog profiles = (AlertDialog) ShadowDialog.getLatestDialog();
        // Profiles are listed in the chooser in server order; index 1 is the second one.
        assertEquals("jeunesse", profiles.getListView().getAdapter().getItem(1));
        // A null view with position and id 1 selects the second profile, which sends the profile
        // login.
        profiles.getListView().performItemClick(null, 1, 1);
        // 800 ms of device time lets the profile login answer and the screen refresh.
        TestDevice.runFor(800);

        assertEquals("jeunesse", server.received("loginToCorporateByProfile").get(0).get("profile"));
        CorporateData.CorporateAccount account = SecureDataHandler.getSecureDataHandler().getCorporateData().getSignedInCorporateAccount();
        assertFalse(account.isNil());
        assertTrue(texts(screen).contains(main.getString(R.string.corporate_signed_in_as, "bibliotheque")));
        // The token the account holds is exactly the one sent with application data.
        assertEquals(account.getCorporateToken(), nextApplicationDataCall().get("kioskUserToken"));
        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
        RssFeedItem paidArticle = new RssFeedItem();
        paidArticle.setRssItemId("a3");
        // Signing in grants nothing by itself: issue 104 and article a3 stay locked.
        assertFalse(secureDataHandler.isIssueOwned(GenericMagDataHolder.getSharedInstance().getIssueByContentId("104")));
        assertFalse(secureDataHandler.isArticleOwned(paidArticle));

        press(screen, main.getString(R.string.logout));
        // Sign-out clears the account at once, with no confirmation dialog in between.
        assertTrue(SecureDataHandler.getSecureDataHandler().getCorporateData().getSignedInCorporateAccount().isNil());
        assertTrue(texts(screen).contains(main.getString(R.string.login_action)));
        assertFalse(nextApplicationDataCall().containsKey("kioskUserToken"));
    }

    /**
     * Resets the data to force a fresh application data request, then returns the parameters of
     * the last one the server recorded; an empty record would throw.
     */
    private Map<String, String> nextApplicationDataCall() {
        perform(main, "mozzo://reset_data");
        List<Map<String, String>> calls = server.received("fetchApplicationData");
        return calls.get(calls.size() - 1);
    }
}
