/*
 * Opens the store subscription screen for rubric r1 through the app's action link and reads the
 * texts of the latest dialog to check the offers, their period and the usage text. One test runs
 * with no store connection and expects the unavailable message and no active subscription. The
 * other first registers a held offer through SecureDataHandler, then follows the owned screen to
 * the other offers.
 */
package com.melvarex.controllers;

import static com.melvarex.controllers.AccountScreens.latestDialog;
import static com.melvarex.controllers.AccountScreens.perform;
import static com.melvarex.controllers.AccountScreens.press;
import static com.melvarex.controllers.AccountScreens.texts;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.melvarex.billing.PurchasedSubscriptionOffer;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.tordarex.grimper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreSubscriptionFragmentTest extends AccountTestBase {

    /** The offers of the rubric with their period and conditions; subscribing says the store is unavailable. */
    @Test
    public void offersOfTheRubricAndSubscribingWithoutStore() {
        perform(main, "mozzo://open_store_subscription?rubricId=r1");
        View screen = latestDialog();
        String shown = texts(screen);
        assertTrue(shown, shown.contains("Le Grimpeur – 1 mois") && shown.contains("Le Grimpeur – 1 an"));
        assertTrue(shown.contains(main.getString(R.string.periodicity_monthly)));
        assertTrue(shown.contains(AppParameters.SUBSCRIPTION_USAGE_INFO));

        // Pressing subscribe with no store must show the unavailable text inside the same screen
        // and record no subscription.
        press(screen, main.getString(R.string.subscribe));
        assertTrue(texts(screen).contains(main.getString(R.string.store_unavailable)));
        assertFalse(SecureDataHandler.getSecureDataHandler().hasActiveStoreSubscription());
    }

    /** An offer held (set by test code) shows on the owned screen; "other offers" sells the other one as a change. */
    @Test
    public void ownedOfferAndTheOtherOffers() {
        // The held offer is built for product grimper_sub_monthly, and the owned screen must show
        // the matching monthly offer.
        PurchasedSubscriptionOffer.Builder builder = new PurchasedSubscriptionOffer.Builder("grimper_sub_monthly");
        builder.withPurchaseToken("jeton-abonnement");
        builder.withStartDate("2024-01-01");
        builder.withEndDate("2099-01-01");
        SecureDataHandler.getSecureDataHandler().addPurchasedSubscriptionOffer(builder.build());

        perform(main, "mozzo://open_store_subscription?rubricId=r1");
        View owned = latestDialog();
        assertTrue(texts(owned), texts(owned).contains("Le Grimpeur – 1 mois"));
        press(owned, main.getString(R.string.see_other_offers));
        // The list of other offers must leave out the owned monthly offer and label the yearly one
        // as a change of offer.
        String available = texts(latestDialog());
        assertTrue(available, available.contains("Le Grimpeur – 1 an") && available.contains(main.getString(R.string.change_offer)));
        assertFalse(available.contains("Le Grimpeur – 1 mois"));
    }
}
